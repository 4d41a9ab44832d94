// Stand-in for the application server's SQL dialect helper (outside code that can't be had).
package bramelor.server.gestorsDB;

public class GenerateSQL {

	private String quote;

	/** MariaDB quotes identifiers with a backquote, the other databases with a double quote. */
	public GenerateSQL(String gestor) {
		this.quote = "mariadb".equals(gestor) ? "`" : "\"";
	}

	public String getCharacterBegin() {
		return quote;
	}

	public String getCharacterEnd() {
		return quote;
	}
}
