// Stand-in for the Service_Process.asmx SOAP web service (a server that can't be had):
// a small HTTP server on 127.0.0.1 answering Member_Invite_List, Member_Invite_Accept and
// Member_Invite_Refuse from the invitations it is handed (see invitations.txt beside it).
// The app reaches it through Java's proxy settings (http.proxyHost / http.proxyPort).
package net.jaldanix.WebServices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ServiceProcessServer {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NAMESPACE = "http://ap.service.example";

	private static class Invitation {
		String oid, roleId, nickName, member, answer;
	}

	private final List<Invitation> invitations = new ArrayList<Invitation>();
	private final HttpServer server;

	/** Starts the service on a free port of 127.0.0.1 with the invitations read from data. */
	public ServiceProcessServer(InputStream data) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] field = line.split("\\|", -1);
			Invitation invitation = new Invitation();
			invitation.oid = field[0];
			invitation.roleId = field[1];
			invitation.nickName = field[2];
			invitation.member = field[3];
			invitation.answer = field[4];
			invitations.add(invitation);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/Service_Process.asmx", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The answer recorded for an invitation: "", "accepted" or "refused". */
	public synchronized String getAnswer(String oid) {
		for (Invitation invitation : invitations) {
			if (invitation.oid.equals(oid)) {
				return invitation.answer;
			}
		}
		return null;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String api, member, oid;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
					.getElementsByTagNameNS(ENV, "Body").item(0);
			Element call = (Element) body.getElementsByTagNameNS("*", "*").item(0);
			api = call.getLocalName();
			member = text(call, "hermesId");
			oid = text(call, "roleOid");
		} catch (Exception e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		StringBuilder result = new StringBuilder();
		if (api.equals("Member_Invite_List")) {
			result.append(member.isEmpty() ? "<errorCode>E00001</errorCode>" : "<errorCode>I00000</errorCode>");
			for (Invitation invitation : invitations) {
				if (invitation.member.equals(member) && invitation.answer.isEmpty()) {
					result.append("<member><oid>").append(escape(invitation.oid))
						.append("</oid><roleId>").append(escape(invitation.roleId))
						.append("</roleId><nickName>").append(escape(invitation.nickName))
						.append("</nickName></member>");
				}
			}
		} else if (api.equals("Member_Invite_Accept") || api.equals("Member_Invite_Refuse")) {
			String code = answer(member, oid, api.equals("Member_Invite_Accept") ? "accepted" : "refused");
			result.append("<errorCode>").append(code).append("</errorCode>");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
				+ "<" + api + "Response xmlns=\"" + NAMESPACE + "\"><" + api + "Result>" + result + "</" + api + "Result></"
				+ api + "Response></soap:Body></soap:Envelope>";
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Records a member's answer to an unanswered invitation of theirs: an I code, else the E code of what is wrong. */
	private String answer(String member, String oid, String answer) {
		if (member.isEmpty()) {
			return "E00001";
		}
		for (Invitation invitation : invitations) {
			if (invitation.oid.equals(oid) && invitation.member.equals(member)) {
				if (!invitation.answer.isEmpty()) {
					return "E00003";
				}
				invitation.answer = answer;
				return "I00000";
			}
		}
		return "E00002";
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
