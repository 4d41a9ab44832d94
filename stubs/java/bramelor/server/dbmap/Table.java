// Stand-in for the application server's table description (outside code that can't be had).
package bramelor.server.dbmap;

public class Table {

	private String name;

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
