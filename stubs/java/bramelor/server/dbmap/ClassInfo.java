// Stand-in for the application server's class description (outside code that can't be had).
package bramelor.server.dbmap;

public class ClassInfo {

	private int idto;

	public ClassInfo(int idto) {
		this.idto = idto;
	}

	public int getIdto() {
		return idto;
	}
}
