// Stand-in for the application server's connection factory (outside code that can't be had):
// plain JDBC to jdbc:<gestor>://<ip>:<port>/bns<bns>, gestor postgresql or mariadb, user and
// password from the system properties db.user and db.password when set.
package bramelor.server.ejb;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

public class FactoryConnectionDB {

	private int bns;
	private String ip;
	private String gestor;
	private int port;
	private ArrayList<ConnectionDB> opened = new ArrayList<ConnectionDB>();

	/** The second argument is not used by this stand-in. */
	public FactoryConnectionDB(int bns, boolean unused, String ip, String gestor) {
		this.bns = bns;
		this.ip = ip;
		this.gestor = gestor;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getGestorDB() {
		return gestor;
	}

	public ConnectionDB createConnection(boolean autoCommit) throws SQLException {
		Properties props = new Properties();
		if (System.getProperty("db.user") != null) {
			props.setProperty("user", System.getProperty("db.user"));
		}
		if (System.getProperty("db.password") != null) {
			props.setProperty("password", System.getProperty("db.password"));
		}
		ConnectionDB conDB = new ConnectionDB(
				DriverManager.getConnection("jdbc:" + gestor + "://" + ip + ":" + port + "/bns" + bns, props));
		conDB.getBusinessConn().setAutoCommit(autoCommit);
		opened.add(conDB);
		return conDB;
	}

	public void close(ConnectionDB conDB) throws SQLException {
		opened.remove(conDB);
		conDB.getBusinessConn().close();
	}

	/** Closes every connection still open; a second call finds none. */
	public void removeConnections() throws SQLException {
		for (ConnectionDB conDB : new ArrayList<ConnectionDB>(opened)) {
			close(conDB);
		}
	}
}
