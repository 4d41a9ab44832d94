package bramelor.replicatorMsg;

import bramelor.common.utils.jdomParser;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;

import standin.StandInServer;

/**
 * What the tests share: business databases bns<N> made anew on the local PostgreSQL (or MariaDB),
 * and one StandInServer whose folders each test empties.
 */
public class TestEnv {

  public static int standInPort;
  public static File standInDir;

  /** Starts the stand-in the first time, then empties its folders; sets db.user and soapSource.url. */
  public static void startStandIn() throws Exception {
    System.setProperty("db.user", "root");
    if (standInPort == 0) {
      try (ServerSocket socket = new ServerSocket(0)) {
        standInPort = socket.getLocalPort();
      }
      standInDir = Files.createTempDirectory("standin").toFile();
      StandInServer.main(new String[] {String.valueOf(standInPort), standInDir.getPath()});
      System.setProperty("soapSource.url", "http://localhost:" + standInPort + "/soap");
    }
    for (String folder : new String[] {"inbox", "confirmed", "received", "posted"}) {
      for (File file : new File(standInDir, folder).listFiles()) {
        file.delete();
      }
    }
  }

  /** Creates bns<N> anew with replica.sql (and business.sql on PostgreSQL), then runs the statements. */
  public static void createDatabase(String gestor, int bns, String... statements) throws Exception {
    try (Connection con = connect(gestor, gestor.equals("mariadb") ? "" : "postgres");
         Statement st = con.createStatement()) {
      st.execute("DROP DATABASE IF EXISTS bns" + bns);
      st.execute("CREATE DATABASE bns" + bns);
    }
    List<String> all = new ArrayList<String>(Arrays.asList(Files.readString(new File("src/main/resources/replica.sql").toPath()).split(";\\s*\n")));
    if (!gestor.equals("mariadb")) {
      all.addAll(Arrays.asList(Files.readString(new File("stubs/business.sql").toPath()).split(";\\s*\n")));
    }
    all.addAll(Arrays.asList(statements));
    try (Connection con = connect(gestor, "bns" + bns); Statement st = con.createStatement()) {
      for (String sql : all) {
        st.execute(sql);
      }
    }
  }

  /** The rows of the query, each as its columns joined with ",". */
  public static List<String> query(String gestor, int bns, String sql) throws Exception {
    List<String> rows = new ArrayList<String>();
    try (Connection con = connect(gestor, "bns" + bns); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while (rs.next()) {
        List<String> row = new ArrayList<String>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.add(rs.getString(i));
        }
        rows.add(String.join(",", row));
      }
    }
    return rows;
  }

  /** Starts the program in its own JVM, as the README starts it, with its output in its input stream. */
  public static Process start(String mainClass, String... args) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Ddb.user=root",
      "-cp", "target/classes" + File.pathSeparator + "target/lib/*", mainClass));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  /** The documents the stand-in wrote to a folder, in the order it wrote them. */
  public static List<Document> standInFiles(String folder) throws Exception {
    List<Document> docs = new ArrayList<Document>();
    String[] names = new File(standInDir, folder).list();
    Arrays.sort(names);
    for (String name : names) {
      docs.add(jdomParser.readXML(Files.readString(new File(standInDir, folder + "/" + name).toPath())));
    }
    return docs;
  }

  private static Connection connect(String gestor, String database) throws Exception {
    String server = gestor.equals("mariadb") ? "mariadb://127.0.0.1:3306/" : "postgresql://127.0.0.1:5432/";
    return DriverManager.getConnection("jdbc:" + server + database, "root", "");
  }
}
