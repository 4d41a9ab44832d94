/*
 * Runs replication from the command line: main parses sixteen positional arguments into typed
 * settings, and the constructor passes them to Replica.process in an endless loop with a pause
 * between rounds. Every round logs in as the same user, built from origin and replicator number. A
 * round that throws is printed and the loop goes on. Only an exception outside the per-round
 * catch, such as one from the pause itself, reaches the outer handler and ends the process.
 */
package bramelor.replicatorMsg;

import javax.naming.Context;

public class Scheduler {
  Context EJBcontext;

  public static void main(String[] args) {
    Integer bnsActual = Integer.parseInt(args[0]);
    System.out.println ( bnsActual );
    Integer portActual = Integer.parseInt(args[1]);
    System.out.println ( portActual );
    String pathJBossActual = args[2];
    String IPOrigin = args[3];
    System.out.println ( IPOrigin );
    int bnsOrigin = Integer.parseInt(args[4]);
    System.out.println ( bnsOrigin );
    int portOrigin = Integer.parseInt(args[5]);
    System.out.println ( portOrigin );
    String gestor = args[6];
    System.out.println ( gestor );
    String origin = args[7];
    System.out.println ( origin );

    // Index 8 is read whatever its value, so fewer than nine arguments throws
    // ArrayIndexOutOfBoundsException here or earlier.
    int numReplicator = 0;
    if (args[8] != null) {
      numReplicator = Integer.parseInt(args[8]);
    }
    System.out.println ( numReplicator );

    double timeMinutesScheduler = 0;
    if (args[9] != null) {
      timeMinutesScheduler = Double.parseDouble(args[9]);
    }
    System.out.println ( timeMinutesScheduler );

    // Only the exact text "S" sets a flag; "s", "Y" or "true" all give false. With get true,
    // process takes the get branch and ignores post.
    boolean get = args[10].equals("S");
    boolean post = args[11].equals("S");

    String pathXsltFile = null;
    // The literal word "null" means no XSLT sheet, so process skips both of its transformations.
    if (!args[12].equals("null")) {
      pathXsltFile = args[12];
    }
    System.out.println ( pathXsltFile );

    // The FTP transfer of images happens only when all three FTP values are given; if any one is
    // "null", process skips it.
    String FTPurl = null;
    if (!args[13].equals("null")) {
      FTPurl = args[13];
    }
    System.out.println ( FTPurl );

    String FTPuser = null;
    if (!args[14].equals("null")) {
      FTPuser = args[14];
    }
    System.out.println ( FTPuser );

    String FTPpass = null;
    if (!args[15].equals("null")) {
      FTPpass = args[15];
    }
    System.out.println ( FTPpass == null ? "null" : "****" );

    System.out.println("guardados los parametros");
    // The constructor never returns normally, so the replication loop runs on the main thread.
    new Scheduler(bnsActual,
                  portActual,
                  pathJBossActual,
                  IPOrigin,
                  bnsOrigin,
                  portOrigin,
                  gestor,
                  origin,
                  numReplicator,
                  timeMinutesScheduler,
                  get,
                  post,
                  pathXsltFile,
                  FTPurl,
                  FTPuser,
                  FTPpass);
  }

  public Scheduler(Integer bnsActual,
                   Integer portActual,
                   String pathJBossActual,
                   String IPOrigin,
                   int bnsOrigin,
                   int portOrigin,
                   String gestor,
                   String origin,
                   int numReplicator,
                   double timeMinutesScheduler,
                   boolean get,
                   boolean post,
                   String pathXsltFile,
                   String FTPurl,
                   String FTPuser,
                   String FTPpass) {

    try {
      System.out.println("INICIO_SCHEDULER");
      Thread.sleep(50);

      String user = "sch_" + origin + "_" + numReplicator; // se usa un nombre especial de usuario
      String pwd = "SCHEDULER_PASSWORD";

      Replica repl = new Replica();

      // Each round, process opens and releases its own database and server connections in its
      // finally blocks, so rounds share no connection.
      while (true) {
        System.out.println("INICIO_ITERACION_REPLICA");
        try {
          repl.process(bnsActual,
                       portActual,
                       pathJBossActual,
                       IPOrigin,
                       bnsOrigin,
                       portOrigin,
                       gestor,
                       origin,
                       numReplicator,
                       get,
                       post,
                       pathXsltFile,
                       user,
                       pwd,
                       FTPurl,
                       FTPuser,
                       FTPpass);

          System.out.println("FIN_ITERACION_REPLICA");
        } catch (Exception e) {
          System.out.println("EXCEP:" + e.getClass() + " mensaje:" + e.getMessage() + "\n");
          e.printStackTrace();
        } finally {
          // se espera el tiempo en milisegundos convertido desde los minutos actuales
          long millis = (long)(timeMinutesScheduler * 60 * 1000);
          // For example, 1.5 minutes gives 90000 ms and 0 gives no pause at all. A negative value
          // makes sleep throw IllegalArgumentException, which the outer catch turns into an exit.
          Thread.sleep(millis);
        }
      }

    } catch (Exception e) {
      System.out.println("EXCEP:" + e.getClass() + " mensaje:" + e.getMessage() + "\n");
      e.printStackTrace();
      System.exit(0);
    }

  }


}
