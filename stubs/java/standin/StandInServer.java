// Stand-in for the two hosts that the replicator talks to, which are not rebuilt here: under
// /dyna/bin/ the application server (it accepts every login and writes each transition it receives,
// whole, to DIR/received/), under /soap the SOAP data service (getData answers the oldest file of
// DIR/inbox/, sendConfirm moves DIR/inbox/<msguid>.xml to DIR/confirmed/, postData writes the XML
// to DIR/posted/). Started as: StandInServer PORT DIR
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class StandInServer {

	private static File dir;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		dir = new File(args[1]);
		for (String folder : new String[] { "inbox", "confirmed", "received", "posted" }) {
			new File(dir, folder).mkdirs();
		}
		// One thread handles every request, in the order they arrive.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/dyna/bin/", exchange -> answer(exchange, () -> applicationServer(read(exchange))));
		server.createContext("/soap", exchange -> answer(exchange, () -> soapService(read(exchange))));
		server.start();
		System.out.println("StandInServer en el puerto " + port + ", carpeta " + dir.getAbsolutePath());
	}

	private static String applicationServer(String request) throws Exception {
		Element message = new SAXBuilder().build(new StringReader(request)).getRootElement();
		if ("transition".equals(message.getAttributeValue("type"))) {
			write("received", request);
			System.out.println("transition " + request);
		}
		return "<message success=\"true\"/>";
	}

	private static String soapService(String request) throws Exception {
		Element envelope = new SAXBuilder().build(new StringReader(request)).getRootElement();
		Element operation = (Element) envelope.getChild("Body", envelope.getNamespace()).getChildren().get(0);
		String result = "";
		if (operation.getName().equals("getData")) {
			File[] inbox = new File(dir, "inbox").listFiles();
			Arrays.sort(inbox, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
			if (inbox.length > 0) {
				result = Files.readString(inbox[0].toPath());
			}
		} else if (operation.getName().equals("sendConfirm")) {
			String file = operation.getChildText("msguid") + ".xml";
			Files.move(new File(dir, "inbox/" + file).toPath(), new File(dir, "confirmed/" + file).toPath());
		} else if (operation.getName().equals("postData")) {
			write("posted", operation.getChildText("xml"));
		} else {
			throw new IllegalArgumentException("Operacion desconocida " + operation.getName());
		}
		Element response = new Element(operation.getName() + "Response");
		response.addContent(new Element("return").setText(result));
		Element body = new Element("Body", envelope.getNamespace()).addContent(response);
		return new XMLOutputter().outputString(new Document(new Element("Envelope", envelope.getNamespace()).addContent(body)));
	}

	/** The files of a folder are numbered in the order they are written: 0001.xml, 0002.xml, ... */
	private static void write(String folder, String content) throws IOException {
		File target = new File(dir, folder);
		Files.writeString(new File(target, String.format("%04d.xml", target.list().length + 1)).toPath(), content);
	}

	private static String read(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private interface Handler {
		String handle() throws Exception;
	}

	/** The handler's answer with status 200, or its error with status 500. */
	private static void answer(HttpExchange exchange, Handler handler) throws IOException {
		int status = 200;
		String answer;
		try {
			answer = handler.handle();
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = String.valueOf(e);
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
