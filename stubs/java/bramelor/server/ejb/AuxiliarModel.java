// Stand-in for the application server's model helper (outside code that can't be had).
package bramelor.server.ejb;

import bramelor.server.dbmap.DataBaseMap;

import java.sql.SQLException;

public class AuxiliarModel {

	/** The name of the property in the property table of the business database. */
	public static String getPropertyName(Integer prop, FactoryConnectionDB fcdb) throws SQLException {
		return new DataBaseMap(fcdb, false).getPropertyName(prop);
	}
}
