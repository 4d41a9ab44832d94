package bramelor.replicatorMsg;

import bramelor.common.exceptions.DataErrorException;
import bramelor.server.ejb.ConnectionDB;
import bramelor.server.ejb.FactoryConnectionDB;
import bramelor.server.gestorsDB.GenerateSQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Database access of the replicator: its destinations and the rows it has sent (the tables of
 * replica.sql), and the rdn and tableId of the business records.
 */
public class AuxiliarDB {

  public static FactoryConnectionDB setConnection(int bns, String ip, String gestor, int port) {
    FactoryConnectionDB fcdb = new FactoryConnectionDB(bns, true, ip, gestor);
    fcdb.setPort(port);
    return fcdb;
  }

  /**
   * The connection details of the destination. A null destination, as in the get pass, gives the
   * replicator's own destination: the first one it has.
   */
  public static DataConnection getDataConnectionOfDestination(String destination, int numReplicator, FactoryConnectionDB fcdb)
    throws SQLException, DataErrorException {
    String sql = "SELECT ip, bns, port, port_jboss FROM destino_replica WHERE num_replicator=?";
    List<Object[]> rows = destination == null
      ? query(fcdb, sql + " ORDER BY destination", numReplicator)
      : query(fcdb, sql + " AND destination=?", numReplicator, destination);
    if (rows.isEmpty()) {
      throw new DataErrorException("No existe el destino " + destination + " del replicador " + numReplicator);
    }
    Object[] row = rows.get(0);
    return new DataConnection((String) row[0], ((Number) row[1]).intValue(), ((Number) row[2]).intValue(), ((Number) row[3]).intValue());
  }

  /** The highest autonum that the replicator has sent, 0 when none. */
  public static int getMaxEnviadoReplica(int numReplicator, FactoryConnectionDB fcdb) throws SQLException {
    Object max = query(fcdb, "SELECT MAX(autonum) FROM enviado_replica WHERE num_replicator=?", numReplicator).get(0)[0];
    return max == null ? 0 : ((Number) max).intValue();
  }

  public static void addEnviadoReplica(int autonum, String msguid, int numReplicator, FactoryConnectionDB fcdb) throws SQLException {
    query(fcdb, "INSERT INTO enviado_replica (num_replicator, autonum, msguid) VALUES (?, ?, ?)", numReplicator, autonum, msguid);
  }

  /** The replicator's destinations joined with ",", each also put in the set. */
  public static String getAllDestination(FactoryConnectionDB fcdb, int numReplicator, HashSet<String> allDestinationSet) throws SQLException {
    List<String> destinations = new ArrayList<String>();
    for (Object[] row : query(fcdb, "SELECT destination FROM destino_replica WHERE num_replicator=? ORDER BY destination", numReplicator)) {
      destinations.add((String) row[0]);
    }
    allDestinationSet.addAll(destinations);
    return String.join(",", destinations);
  }

  /** The tableId of the record with that rdn, or null if none. */
  public static Integer getTableIdOfRdn(FactoryConnectionDB fcdb, String tableName, String rdn) throws SQLException {
    GenerateSQL generateSQL = new GenerateSQL(fcdb.getGestorDB());
    List<Object[]> rows = query(fcdb, "SELECT " + generateSQL.getCharacterBegin() + "tableId" + generateSQL.getCharacterEnd() +
      " FROM " + generateSQL.getCharacterBegin() + tableName + generateSQL.getCharacterEnd() + " WHERE rdn=?", rdn);
    return rows.isEmpty() ? null : ((Number) rows.get(0)[0]).intValue();
  }

  /** The rdn of the record with that tableId, or null if none. */
  public static String getRdnOfTableId(FactoryConnectionDB fcdb, String tableName, int tableId) throws SQLException {
    GenerateSQL generateSQL = new GenerateSQL(fcdb.getGestorDB());
    List<Object[]> rows = query(fcdb, "SELECT rdn FROM " + generateSQL.getCharacterBegin() + tableName + generateSQL.getCharacterEnd() +
      " WHERE " + generateSQL.getCharacterBegin() + "tableId" + generateSQL.getCharacterEnd() + "=?", tableId);
    return rows.isEmpty() ? null : (String) rows.get(0)[0];
  }

  /**
   * Runs the statement with its values as parameters and returns the rows it reads, none for an
   * update. Its own connection is returned in finally, even when the statement fails.
   */
  private static List<Object[]> query(FactoryConnectionDB fcdb, String sql, Object... params) throws SQLException {
    List<Object[]> rows = new ArrayList<Object[]>();
    ConnectionDB conDB = fcdb.createConnection(true);
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = conDB.getBusinessConn().prepareStatement(sql);
      for (int i = 0; i < params.length; i++) {
        st.setObject(i + 1, params[i]);
      }
      System.out.println(sql);
      if (st.execute()) {
        rs = st.getResultSet();
        while (rs.next()) {
          Object[] row = new Object[rs.getMetaData().getColumnCount()];
          for (int i = 0; i < row.length; i++) {
            row[i] = rs.getObject(i + 1);
          }
          rows.add(row);
        }
      }
    } finally {
      if (rs != null) {
        rs.close();
      }
      if (st != null) {
        st.close();
      }
      fcdb.close(conDB);
    }
    return rows;
  }
}
