package bramelor.replicatorMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Client of the SOAP data service (SOAP 1.1 over HTTP). Its endpoint is the system property
 * soapSource.url. Each operation carries at most one parameter, and its answer is the text of the
 * return element of the operation's response.
 */
public class SoapSource {

  private static final Namespace SOAP_ENV = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");

  /** The XML of the next message; empty when the service has none. */
  public static String getData() throws IOException, JDOMException {
    return call("getData", null, null);
  }

  public static void sendConfirm(String msguid) throws IOException, JDOMException {
    call("sendConfirm", "msguid", msguid);
  }

  public static void postData(String xml) throws IOException, JDOMException {
    call("postData", "xml", xml);
  }

  private static String call(String operation, String paramName, String paramValue) throws IOException, JDOMException {
    Element operationElem = new Element(operation);
    if (paramName != null) {
      operationElem.addContent(new Element(paramName).setText(paramValue));
    }
    Element envelope = new Element("Envelope", SOAP_ENV).addContent(new Element("Body", SOAP_ENV).addContent(operationElem));

    HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("soapSource.url")).openConnection();
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
    con.setRequestProperty("SOAPAction", "\"" + operation + "\"");
    OutputStream out = con.getOutputStream();
    out.write(new XMLOutputter().outputString(new Document(envelope)).getBytes(StandardCharsets.UTF_8));
    out.close();
    InputStream in = con.getInputStream();
    Document answer = new SAXBuilder().build(in);
    in.close();
    return answer.getRootElement().getChild("Body", SOAP_ENV).getChild(operation + "Response").getChildText("return");
  }
}
