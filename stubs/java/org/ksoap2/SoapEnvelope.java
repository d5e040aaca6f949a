// Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served here): only what the app calls.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	/** The request object that goes into the Body. */
	public Object bodyOut;
	/** The answer's Body content, set by the transport; null while none came. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
