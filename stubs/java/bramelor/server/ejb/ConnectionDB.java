// Stand-in for the application server's pooled connection (outside code that can't be had).
package bramelor.server.ejb;

import java.sql.Connection;

public class ConnectionDB {

	private Connection businessConn;

	public ConnectionDB(Connection businessConn) {
		this.businessConn = businessConn;
	}

	public Connection getBusinessConn() {
		return businessConn;
	}
}
