// Stand-in for the application server's map of a business database (outside code that can't be
// had): reads the class and property tables that stubs/business.sql creates.
package bramelor.server.dbmap;

import bramelor.server.ejb.ConnectionDB;
import bramelor.server.ejb.FactoryConnectionDB;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class DataBaseMap {

	private HashMap<String, ClassInfo> classes = new HashMap<String, ClassInfo>();
	private HashMap<Integer, Table> tables = new HashMap<Integer, Table>();
	private HashMap<Integer, String> properties = new HashMap<Integer, String>();

	/** The second argument is not used by this stand-in. */
	public DataBaseMap(FactoryConnectionDB fcdb, boolean unused) throws SQLException {
		ConnectionDB conDB = fcdb.createConnection(true);
		try {
			Statement st = conDB.getBusinessConn().createStatement();
			ResultSet rs = st.executeQuery("SELECT idto, name, table_name FROM clase");
			while (rs.next()) {
				classes.put(rs.getString(2), new ClassInfo(rs.getInt(1)));
				tables.put(rs.getInt(1), new Table(rs.getString(3)));
			}
			rs = st.executeQuery("SELECT prop, name FROM propiedad");
			while (rs.next()) {
				properties.put(rs.getInt(1), rs.getString(2));
			}
		} finally {
			fcdb.close(conDB);
		}
	}

	/** null when the business has no class of that name. */
	public ClassInfo getClass(String name) {
		return classes.get(name);
	}

	public Table getTable(int idto) {
		return tables.get(idto);
	}

	public String getPropertyName(int prop) {
		return properties.get(prop);
	}
}
