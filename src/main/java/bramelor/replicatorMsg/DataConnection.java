/*
 * Holds one connection's settings: an IP string and three integers, two of them ports. The
 * constructor sets all four, and each can be replaced later through setters, with no checks on any
 * value.
 */
package bramelor.replicatorMsg;

public class DataConnection {

	private String IP;
	private int bns;
	private int port;
	private int portJBoss;

	
	public DataConnection(String IP, int bns, int port, int portJBoss) {
		super();
		this.IP = IP;
		this.bns = bns;
		this.port = port;
		this.portJBoss = portJBoss;
	}
	public String getIP() {
		return IP;
	}
	public void setIP(String iP) {
		// The parameter's lowercase first letter keeps it distinct from the field, so the
		// assignment needs no this prefix.
		IP = iP;
	}
	public int getBns() {
		return bns;
	}
	public void setBns(int bns) {
		this.bns = bns;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getPortJBoss() {
		return portJBoss;
	}
	public void setPortJBoss(int portJBoss) {
		this.portJBoss = portJBoss;
	}
	
	
	
}
