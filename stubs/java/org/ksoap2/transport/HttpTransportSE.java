// Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served here): posts a SOAP 1.1
// envelope over HTTP (java.net, so Java's proxy settings apply) and parses the answer's
// Body into envelope.bodyIn.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV).append("\"><v:Body>");
		SoapObject request = (SoapObject) envelope.bodyOut;
		xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
		writeProperties(xml, request);
		xml.append("</").append(request.getName()).append("></v:Body></v:Envelope>");
		byte[] body = xml.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String answer;
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			if (connection.getResponseCode() >= 400) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) != -1;) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			answer = buffer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
		// ksoap2 has the envelope parse the Body and turns a SOAP Fault into a SoapFault in
		// bodyIn; here a Fault element becomes an ordinary SoapObject.
		envelope.bodyIn = parseBody(answer);
	}

	private static void writeProperties(StringBuilder xml, SoapObject object) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo info = object.getPropertyInfo(i);
			xml.append('<').append(info.name).append('>');
			if (info.value instanceof SoapObject) {
				writeProperties(xml, (SoapObject) info.value);
			} else if (info.value != null) {
				xml.append(escape(info.value.toString()));
			}
			xml.append("</").append(info.name).append('>');
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static SoapObject parseBody(String answer) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(answer));
		int event = parser.next();
		while (!(event == XmlPullParser.START_TAG && "Body".equals(parser.getName()) && SoapEnvelope.ENV.equals(parser.getNamespace()))) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("no SOAP Body in the answer");
			}
			event = parser.next();
		}
		parser.nextTag();
		Object content = read(parser);
		return content instanceof SoapObject ? (SoapObject) content : new SoapObject(parser.getNamespace(), parser.getName());
	}

	/** Reads the element the parser is on: a SoapObject when it has child elements, else its text. */
	private static Object read(XmlPullParser parser) throws XmlPullParserException, IOException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		StringBuilder text = new StringBuilder();
		boolean nested = false;
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				object.addProperty(name, read(parser));
				nested = true;
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		// Text-only elements come back as plain Strings and attributes are dropped, whereas ksoap2
		// gives such elements as SoapPrimitive objects and keeps attributes on its SoapObjects.
		return nested ? object : text.toString();
	}
}
