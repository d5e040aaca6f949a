// Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served here).
// It writes the .NET form: the request element's children in its namespace, no types.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	public boolean implicitTypes;
	/** Kept for the caller; the .NET form written here has no adornments either way. */
	private boolean addAdornments = true;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setAddAdornments(boolean addAdornments) {
		this.addAdornments = addAdornments;
	}
}
