package bramelor.replicatorMsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Image files travel over FTP (a server on port 21, as FTPConnector expects). */
public class FtpImagesTest {

  /**
   * Both facts name B; the second fact's value climbs out of the images folder, so it must not be
   * uploaded.
   */
  static final String FACTS = "<FACTS>"
    + "<NEW_FACT NAME=\"IMAGEN\" IDO=\"-1\" PROP=\"2\" ORDER=\"2\" DESTINATION=\"B\">A12_2.jpg</NEW_FACT>"
    + "<NEW_FACT NAME=\"IMAGEN\" IDO=\"-2\" PROP=\"2\" ORDER=\"2\" DESTINATION=\"B\">../x.jpg</NEW_FACT></FACTS>";

  FtpServer server;
  File ftpHome;
  File jboss;

  @Before
  public void setUp() throws Exception {
    TestEnv.startStandIn();
    ftpHome = Files.createTempDirectory("ftp").toFile();
    jboss = Files.createTempDirectory("jboss").toFile();
    FtpServerFactory serverFactory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(21);
    serverFactory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("replica");
    user.setPassword("secreto");
    user.setHomeDirectory(ftpHome.getPath());
    user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
    serverFactory.getUserManager().save(user);
    // like a strict server: TYPE I takes no second parameter
    serverFactory.getFtplets().put("strict", new DefaultFtplet() {
      public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
        if (request.getCommand().equals("TYPE") && request.getArgument().startsWith("I ")) {
          session.write(new DefaultFtpReply(501, "Syntax error"));
          return FtpletResult.SKIP;
        }
        return super.beforeCommand(session, request);
      }
    });
    server = serverFactory.createServer();
    server.start();
  }

  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * The images folder of one bns under the jboss folder, created if missing.
   */
  File userFiles(int bns) {
    File folder = new File(jboss, Replica.RELATIVE_USERFILES_FOLDER + "/" + bns);
    folder.mkdirs();
    return folder;
  }

  void process(int bnsActual) throws Exception {
    TestEnv.createDatabase("postgresql", bnsActual, "INSERT INTO destino_replica VALUES (1, 'B', 'localhost', 3, 5432, " + TestEnv.standInPort + ")",
      "INSERT INTO replica_msg VALUES (1, '15', '" + FACTS + "')");
    new Replica().process(bnsActual, 5432, jboss.getPath(), "localhost", 1, 5432, "postgresql", "A", 1, false, false, null,
      "sch_A_1", "SCHEDULER_PASSWORD", "localhost", "replica", "secreto");
    assertEquals(1, TestEnv.standInFiles("received").size());
  }

  @Test
  public void originUploadsItsImagesAndDropsNamesOutsideTheFolder() throws Exception {
    // The CRLF in the content shows whether the bytes survive unchanged, which an ASCII-mode
    // transfer need not keep.
    Files.writeString(new File(userFiles(1), "A12_2.jpg").toPath(), "imagen\r\nA12");
    // The name resolves to the parent of the images folder, so the file exists but lies outside
    // that folder.
    Files.writeString(new File(userFiles(1), "../x.jpg").toPath(), "fuera");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Captures System.out to find the replicator's message; the finally restores it for later
    // tests.
    System.setOut(new PrintStream(printed, true));
    try {
      process(1);
    } finally {
      System.setOut(out);
    }
    // Only the image inside the folder reached the FTP home.
    assertArrayEquals(new String[] {"A12_2.jpg"}, ftpHome.list());
    assertEquals("imagen\r\nA12", Files.readString(new File(ftpHome, "A12_2.jpg").toPath()));
    assertTrue(printed.toString().contains("Fichero fuera de la carpeta de imagenes: ../x.jpg"));
  }

  @Test
  public void destinationDownloadsTheImages() throws Exception {
    Files.writeString(new File(ftpHome, "A12_2.jpg").toPath(), "imagen\r\nA12");
    // bns1 is built with the same message; the run below takes bns 2 as its first argument and 1
    // as its fifth.
    TestEnv.createDatabase("postgresql", 1, "INSERT INTO replica_msg VALUES (1, '15', '" + FACTS + "')");
    File images = userFiles(2);
    process(2);
    // The destination's images folder now holds the file, with its bytes unchanged.
    assertArrayEquals(new String[] {"A12_2.jpg"}, images.list());
    assertEquals("imagen\r\nA12", Files.readString(new File(images, "A12_2.jpg").toPath()));
  }

  @Test
  public void tryConnectionTellsWhetherTheServerListens() {
    // A new connector each time, so the second result reflects the stopped server.
    assertTrue(new FTPConnector("localhost", "replica", "secreto").tryConnection());
    server.stop();
    assertFalse(new FTPConnector("localhost", "replica", "secreto").tryConnection());
  }
}
