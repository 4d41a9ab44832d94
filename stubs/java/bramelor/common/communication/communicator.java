// Stand-in for the framework's client of the application server (outside code that can't be had).
// Each call POSTs <message type="login|transition|logout" user= pwd= bns= msguid=> to the server URL,
// carrying the document's root or the facts element; the answer <message success="true|false"/>
// becomes the message.
package bramelor.common.communication;

import bramelor.common.exceptions.CommunicationException;
import bramelor.common.exceptions.RemoteSystemException;
import bramelor.common.utils.DebugLog;
import bramelor.common.utils.jdomParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.Element;

public class communicator {

	private URL serverURL;
	private int timeout;
	private int bns;
	private String user;
	private String pwd;
	private String staticMsguid;

	/** The arguments this stand-in does not use are kept in the callers' order. */
	public communicator(Object unused1, Object unused2, DebugLog debugLog, URL serverURL, Object unused3,
			int timeout, int unused4, int bns, String user, String pwd, boolean unused5) {
		this.serverURL = serverURL;
		this.timeout = timeout;
		this.bns = bns;
		this.user = user;
		this.pwd = pwd;
	}

	public String getUser() {
		return user;
	}

	public void setStaticMsguid(String staticMsguid) {
		this.staticMsguid = staticMsguid;
	}

	public message serverLogin(boolean unused) throws CommunicationException {
		return send("login", user, null);
	}

	public message serverTransitionObject(String user, Document doc, Object unused1, Object unused2,
			boolean unused3, boolean unused4, boolean unused5) throws CommunicationException, RemoteSystemException {
		return transition(user, (Element) doc.getRootElement().clone());
	}

	public message serverTransitionObject(Object unused1, String user, IndividualData facts, Object unused2,
			boolean unused3, boolean unused4) throws CommunicationException, RemoteSystemException {
		return transition(user, facts.toElement());
	}

	public message serverDisconnection(String user) throws CommunicationException {
		return send("logout", user, null);
	}

	private message transition(String user, Element content) throws CommunicationException, RemoteSystemException {
		message answer = send("transition", user, content);
		if (!answer.getSuccess()) {
			throw new RemoteSystemException("El servidor ha rechazado la transicion " + staticMsguid);
		}
		return answer;
	}

	private message send(String type, String user, Element content) throws CommunicationException {
		Element msg = new Element("message");
		msg.setAttribute("type", type);
		msg.setAttribute("user", user);
		msg.setAttribute("pwd", pwd);
		msg.setAttribute("bns", String.valueOf(bns));
		if (staticMsguid != null) {
			msg.setAttribute("msguid", staticMsguid);
		}
		if (content != null) {
			msg.addContent(content);
		}
		try {
			HttpURLConnection con = (HttpURLConnection) serverURL.openConnection();
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(jdomParser.returnXML(new Document(msg)).getBytes(StandardCharsets.UTF_8));
			out.close();
			InputStream in = con.getInputStream();
			String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			return new message("true".equals(jdomParser.readXML(answer).getRootElement().getAttributeValue("success")));
		} catch (Exception e) {
			throw new CommunicationException("Error al comunicar con " + serverURL + ": " + e.getMessage());
		}
	}
}
