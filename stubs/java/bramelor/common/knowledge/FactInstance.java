// Stand-in for the framework's fact (outside code that can't be had): one NEW_FACT element.
package bramelor.common.knowledge;

import bramelor.common.utils.jdomParser;

import org.jdom.Element;

public class FactInstance implements IPropertyDef, Cloneable {

	private Element fact;

	public FactInstance(Element fact) {
		this.fact = fact;
	}

	public String getDestinationSystem() {
		return fact.getAttributeValue("DESTINATION");
	}

	/** null removes the destination. */
	public void setDestinationSystem(String destination) {
		if (destination == null) {
			fact.removeAttribute("DESTINATION");
		} else {
			fact.setAttribute("DESTINATION", destination);
		}
	}

	public FactInstance clone() {
		return new FactInstance(toElement());
	}

	/** A detached copy of the NEW_FACT element. */
	public Element toElement() {
		return (Element) fact.clone();
	}

	public String toString() {
		return jdomParser.returnXML(fact);
	}
}
