/*
 * Runs the replicator's forward pass against freshly built bns databases and checks what each
 * destination receives. One test runs a full Scheduler in its own JVM and counts its passes by the
 * FIN_ITERACION_REPLICA marker in its output; the others call Replica.process directly. received()
 * turns the documents saved by StandInServer into sortable strings, and enviado_replica is queried
 * to check that each sent row is recorded once.
 */
package bramelor.replicatorMsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bramelor.common.exceptions.CommunicationException;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** The Scheduler's forward passes send each destination its facts, each row once. */
public class ForwardPassTest {

  /**
   * Of these three facts, the first names B and C, the second has no DESTINATION and reaches
   * neither in the expected results, and the third, with *, reaches both; so B and C each expect
   * [A12, A12_2.jpg].
   */
  static final String FACTS_15 = "<FACTS>"
    + "<NEW_FACT NAME=\"GÉNERO\" IDO=\"5\" PROP=\"1\" ORDER=\"1\" DESTINATION=\"B,C\">A12</NEW_FACT>"
    + "<NEW_FACT NAME=\"GÉNERO\" IDO=\"5\" PROP=\"1\" ORDER=\"1\">sin destino</NEW_FACT>"
    + "<NEW_FACT NAME=\"IMAGEN\" IDO=\"-1\" PROP=\"2\" ORDER=\"2\" DESTINATION=\"*\">A12_2.jpg</NEW_FACT></FACTS>";

  @Before
  public void setUp() throws Exception {
    TestEnv.startStandIn();
  }

  static String[] destinations(int port) {
    return new String[] {
      "INSERT INTO destino_replica VALUES (1, 'B', 'localhost', 2, 5432, " + port + ")",
      "INSERT INTO destino_replica VALUES (1, 'C', 'localhost', 3, 5432, " + port + ")"};
  }

  /** Each transition the stand-in received, as "bns msguid user: fact texts". */
  static List<String> received() throws Exception {
    List<String> sent = new ArrayList<String>();
    for (Document doc : TestEnv.standInFiles("received")) {
      Element msg = doc.getRootElement();
      List<String> facts = new ArrayList<String>();
      for (Object fact : msg.getChild("FACTS").getChildren()) {
        // Each fact must arrive without its DESTINATION attribute.
        assertEquals(null, ((Element) fact).getAttribute("DESTINATION"));
        facts.add(((Element) fact).getText());
      }
      sent.add(msg.getAttributeValue("bns") + " " + msg.getAttributeValue("msguid") + " " + msg.getAttributeValue("user") + ": " + facts);
    }
    return sent;
  }

  @Test
  public void schedulerSendsEachDestinationItsFactsOnce() throws Exception {
    List<String> rows = new ArrayList<String>(Arrays.asList(destinations(TestEnv.standInPort)));
    rows.add("INSERT INTO replica_msg VALUES (1, '15', '" + FACTS_15 + "')");
    rows.add("INSERT INTO replica_msg VALUES (2, '16', '<FACTS><NEW_FACT NAME=\"GÉNERO\" IDO=\"6\" PROP=\"1\" ORDER=\"1\" DESTINATION=\"B\">B7</NEW_FACT></FACTS>')");
    TestEnv.createDatabase("postgresql", 1, rows.toArray(new String[0]));
    File jboss = Files.createTempDirectory("jboss").toFile();

    // started as the README starts it
    Process scheduler = TestEnv.start("bramelor.replicatorMsg.Scheduler",
      "1", "5432", jboss.getPath(), "localhost", "1", "5432", "postgresql", "A", "1", "0.02", "N", "N",
      "null", "null", "null", "null");
    // If the Scheduler never prints its second marker, the watchdog kills it after 60 s; its
    // output then ends, readLine returns null, and the passes assertion fails instead of the test
    // hanging.
    Timer watchdog = new Timer(true);
    watchdog.schedule(new TimerTask() {
      public void run() {
        scheduler.destroy();
      }
    }, 60000);
    BufferedReader out = new BufferedReader(new InputStreamReader(scheduler.getInputStream()));
    StringBuilder secondPass = new StringBuilder();
    int passes = 0;
    String line;
    // Lines after the first marker and before the second form the second pass's output; stopping
    // at two markers lets the test stop reading and destroy the process.
    while (passes < 2 && (line = out.readLine()) != null) {
      if (line.equals("FIN_ITERACION_REPLICA")) {
        passes++;
      } else if (passes == 1) {
        secondPass.append(line).append('\n');
      }
    }
    scheduler.destroy();
    assertEquals(2, passes);

    List<String> sent = received();
    Collections.sort(sent);
    // Message 15 reaches bns 2 and 3, and message 16 only bns 2, since it names only B.
    assertEquals(Arrays.asList("2 #A15 sch_A_1: [A12, A12_2.jpg]", "2 #A16 sch_A_1: [B7]", "3 #A15 sch_A_1: [A12, A12_2.jpg]"), sent);
    // One row per message, not per destination: replicator 1, autonum, msguid, in the column order
    // of AuxiliarDB's insert.
    assertEquals(Arrays.asList("1,1,15", "1,2,16"), TestEnv.query("postgresql", 1, "SELECT * FROM enviado_replica ORDER BY autonum"));
    // The second pass must print this because nothing is left to send; on failure, the whole
    // second-pass output becomes the assertion message.
    assertTrue(secondPass.toString(), secondPass.toString().contains("No se replica: no hay datos a replicar"));
  }

  /** Each destination's session is closed after its send, and a refused login sends nothing. */
  @Test
  public void eachLoginIsClosedAndARefusedOneSendsNothing() throws Exception {
    // Synchronized because the handler runs on the server's thread while the test thread reads and
    // clears the list.
    List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    // A one-element array, so the handler lambda can read a flag that the test changes between
    // runs.
    boolean[] loginSucceeds = {true};
    // Port 0 picks a free loopback port, which is written into destino_replica so that each
    // destination's session comes here.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/dyna/bin/", exchange -> {
      // Pulls the type attribute of the posted message element, such as login, transition or
      // logout.
      String type = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?s).*<message type=\"(\\w+)\".*", "$1");
      messages.add(type);
      // Only a login gets success=false, and only while loginSucceeds is false.
      byte[] answer = ("<message success=\"" + (loginSucceeds[0] || !type.equals("login")) + "\"/>").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    server.start();
    List<String> rows = new ArrayList<String>(Arrays.asList(destinations(server.getAddress().getPort())));
    rows.add("INSERT INTO replica_msg VALUES (1, '16', '<FACTS><NEW_FACT NAME=\"GÉNERO\" IDO=\"6\" PROP=\"1\" ORDER=\"1\" DESTINATION=\"*\">B7</NEW_FACT></FACTS>')");
    try {
      TestEnv.createDatabase("postgresql", 1, rows.toArray(new String[0]));
      new Replica().process(1, 5432, "/nonexistent", "localhost", 1, 5432, "postgresql", "A", 1, false, false, null,
        "sch_A_1", "SCHEDULER_PASSWORD", null, null, null);
      assertEquals(Arrays.asList("login", "transition", "logout", "login", "transition", "logout"), messages);

      messages.clear();
      loginSucceeds[0] = false;
      // Rebuilt so that enviado_replica is empty again and message 16 is due once more.
      TestEnv.createDatabase("postgresql", 1, rows.toArray(new String[0]));
      assertThrows(CommunicationException.class, () -> new Replica().process(1, 5432, "/nonexistent", "localhost", 1, 5432, "postgresql", "A", 1,
        false, false, null, "sch_A_1", "SCHEDULER_PASSWORD", null, null, null));
      // A refused login must stop before any transition and leave enviado_replica empty.
      assertFalse(messages.toString(), messages.contains("transition"));
      assertEquals(0, TestEnv.query("postgresql", 1, "SELECT * FROM enviado_replica").size());
    } finally {
      server.stop(0);
    }
  }

  /** replica.sql and the replicator's own queries on MariaDB. */
  @Test
  public void forwardPassOnMariaDb() throws Exception {
    List<String> rows = new ArrayList<String>(Arrays.asList(destinations(TestEnv.standInPort)));
    rows.add("INSERT INTO replica_msg VALUES (1, '15', '" + FACTS_15 + "')");
    // Message 15 is already recorded as sent, so only message 16, with DESTINATION *, is expected
    // at both destinations.
    rows.add("INSERT INTO enviado_replica VALUES (1, 1, '15')");
    rows.add("INSERT INTO replica_msg VALUES (2, '16', '<FACTS><NEW_FACT NAME=\"GÉNERO\" IDO=\"6\" PROP=\"1\" ORDER=\"1\" DESTINATION=\"*\">B7</NEW_FACT></FACTS>')");
    // bns 4 on MariaDB, where createDatabase runs replica.sql but not business.sql.
    TestEnv.createDatabase("mariadb", 4, rows.toArray(new String[0]));

    new Replica().process(4, 3306, "/nonexistent", "localhost", 4, 3306, "mariadb", "A", 1, false, false, null,
      "sch_A_1", "SCHEDULER_PASSWORD", null, null, null);

    assertEquals(Arrays.asList("2 #A16 sch_A_1: [B7]", "3 #A16 sch_A_1: [B7]"), received());
    assertEquals(Arrays.asList("1,1,15", "1,2,16"), TestEnv.query("mariadb", 4, "SELECT * FROM enviado_replica ORDER BY autonum"));
  }
}
