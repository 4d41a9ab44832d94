// Stand-in for the framework's fact interface (outside code that can't be had).
package bramelor.common.knowledge;

public interface IPropertyDef {

	/** The DESTINATION of the fact: "*", one destination or a comma list; null when it has none. */
	String getDestinationSystem();
}
