package bramelor.replicatorMsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bramelor.common.utils.jdomParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.junit.Before;
import org.junit.Test;

/** The get and post passes through the SOAP data service. */
public class GetPostPassTest {

  /** Copies the document and marks its root with xsl="S". */
  static final String STYLESHEET = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
    + "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>"
    + "<xsl:template match=\"/*\"><xsl:copy><xsl:attribute name=\"xsl\">S</xsl:attribute><xsl:apply-templates select=\"@*|node()\"/></xsl:copy></xsl:template>"
    + "</xsl:stylesheet>";

  String xsl;

  @Before
  public void setUp() throws Exception {
    TestEnv.startStandIn();
    File file = File.createTempFile("transform", ".xsl");
    Files.writeString(file.toPath(), STYLESHEET);
    xsl = file.getPath();
  }

  void process(boolean get, boolean post) throws Exception {
    new Replica().process(1, 5432, "/nonexistent", "localhost", 1, 5432, "postgresql", "A", 1, get, post, xsl,
      "sch_A_1", "SCHEDULER_PASSWORD", null, null, null);
  }

  /**
   * Values in the order of the names, with null for any attribute the element lacks.
   */
  static String[] attributes(Element elem, String... names) {
    String[] values = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      values[i] = elem.getAttributeValue(names[i]);
    }
    return values;
  }

  @Test
  public void getPassSendsTheMessageWithTheDestinationsTableIds() throws Exception {
    // bns1 knows destination B at bns 2, and only bns2 holds género row 7 A12, so the tableId must
    // come from the destination's database.
    TestEnv.createDatabase("postgresql", 1, "INSERT INTO destino_replica VALUES (1, 'B', 'localhost', 2, 5432, " + TestEnv.standInPort + ")");
    TestEnv.createDatabase("postgresql", 2, "INSERT INTO \"género\" VALUES (7, 'A12')");
    // Four GÉNERO elements: a known rdn, an unknown one with a nested IMAGEN, another unknown one,
    // and one without id_node.
    Files.writeString(new File(TestEnv.standInDir, "inbox/15.xml").toPath(), "<datos MSGUID=\"15\"><objects>"
      + "<GÉNERO id_node=\"1\" rdn=\"A12\" action=\"set\"><dataproperty property=\"imagen\" value=\"A12_2.jpg\" action=\"new\"/></GÉNERO>"
      + "<GÉNERO id_node=\"2\" rdn=\"Z99\" action=\"new\"><IMAGEN id_node=\"3\" action=\"new\"/></GÉNERO>"
      + "<GÉNERO id_node=\"4\" rdn=\"Z98\" action=\"new\"/>"
      + "<GÉNERO rdn=\"Z97\"/></objects></datos>");

    process(true, false);

    List<org.jdom.Document> received = TestEnv.standInFiles("received");
    assertEquals(1, received.size());
    Element msg = received.get(0).getRootElement();
    // Sent to bns 2 as #A15, for the inbox message whose MSGUID is 15.
    assertArrayEquals(new String[] {"2", "#A15", "sch_A_1"}, attributes(msg, "bns", "msguid", "user"));
    Element datos = msg.getChild("datos");
    assertEquals("S", datos.getAttributeValue("xsl"));
    List<?> objects = datos.getChild("objects").getChildren();
    // known rdn: the destination's tableId and no rdn; unknown ones: falling negative ids in document
    // order, nested nodes included; no id_node: left alone
    assertArrayEquals(new String[] {"7", null}, attributes((Element) objects.get(0), "tableId", "rdn"));
    assertArrayEquals(new String[] {"-1", "Z99"}, attributes((Element) objects.get(1), "tableId", "rdn"));
    assertEquals("-2", ((Element) objects.get(1)).getChild("IMAGEN").getAttributeValue("tableId"));
    assertArrayEquals(new String[] {"-3", "Z98"}, attributes((Element) objects.get(2), "tableId", "rdn"));
    assertArrayEquals(new String[] {null, "Z97"}, attributes((Element) objects.get(3), "tableId", "rdn"));
    // 15.xml in confirmed shows that the message was confirmed to the service after it was sent.
    assertArrayEquals(new String[] {"15.xml"}, new File(TestEnv.standInDir, "confirmed").list());

    // the inbox is empty now: the answer is no XML
    assertThrows(JDOMException.class, () -> process(true, false));
  }

  @Test
  public void postPassPostsDataXmlWithTheOriginsRdns() throws Exception {
    // In bns1, género row 5 is A12 and there is no row 9, so only the first fact's object can get
    // an rdn.
    TestEnv.createDatabase("postgresql", 1,
      "INSERT INTO destino_replica VALUES (1, 'B', 'localhost', 2, 5432, " + TestEnv.standInPort + ")",
      "INSERT INTO \"género\" VALUES (5, 'A12')",
      "INSERT INTO replica_msg VALUES (1, '15', '<FACTS>"
        + "<NEW_FACT NAME=\"GÉNERO\" IDO=\"5\" PROP=\"2\" ORDER=\"2\" DESTINATION=\"B\">A12_2.jpg</NEW_FACT>"
        + "<NEW_FACT NAME=\"GÉNERO\" IDO=\"9\" PROP=\"1\" ORDER=\"1\" DESTINATION=\"B\">Q1</NEW_FACT></FACTS>')");

    process(false, true);

    List<org.jdom.Document> posted = TestEnv.standInFiles("posted");
    assertEquals(1, posted.size());
    // In the expected XML, the facts are grouped by IDO into GÉNERO objects with id_node from 1.
    // IDO 5 gets rdn A12 from bns1; IDO 9 has none, and its PROP 1 fact becomes a set of rdn to
    // Q1.
    assertEquals("<datos xsl=\"S\"><objects>"
      + "<GÉNERO id_node=\"1\" action=\"set\" rdn=\"A12\"><dataproperty property=\"imagen\" value=\"A12_2.jpg\" action=\"new\" /></GÉNERO>"
      + "<GÉNERO id_node=\"2\" action=\"set\"><dataproperty property=\"rdn\" value=\"Q1\" action=\"set\" /></GÉNERO>"
      + "</objects></datos>", jdomParser.returnXML(posted.get(0).getRootElement()));
    // The post pass delivers nothing to a destination, yet it still records the row as sent.
    assertEquals(0, TestEnv.standInFiles("received").size());
    assertEquals(Arrays.asList("1,1,15"), TestEnv.query("postgresql", 1, "SELECT * FROM enviado_replica"));
  }
}
