// Stand-in for the framework's list of facts (outside code that can't be had).
package bramelor.common.communication;

import bramelor.common.knowledge.FactInstance;
import bramelor.common.knowledge.IPropertyDef;

import java.util.ArrayList;

import org.jdom.Element;

public class IndividualData {

	private ArrayList<IPropertyDef> aipd;

	/** The second argument is not used by this stand-in. */
	public IndividualData(ArrayList<IPropertyDef> aipd, Object unused) {
		this.aipd = aipd;
	}

	public ArrayList<IPropertyDef> getAIPropertyDef() {
		return aipd;
	}

	/** A FACTS element holding each fact's NEW_FACT. */
	public Element toElement() {
		Element facts = new Element("FACTS");
		for (IPropertyDef ipd : aipd) {
			facts.addContent(((FactInstance) ipd).toElement());
		}
		return facts;
	}
}
