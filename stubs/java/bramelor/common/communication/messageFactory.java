// Stand-in for the framework's message factory (outside code that can't be had).
package bramelor.common.communication;

import bramelor.common.knowledge.FactInstance;
import bramelor.common.knowledge.IPropertyDef;

import java.util.ArrayList;

import org.jdom.Element;

public class messageFactory {

	/** One FactInstance for each NEW_FACT of the FACTS element. */
	public static IndividualData buildIPropertyDef(Element facts) {
		ArrayList<IPropertyDef> aipd = new ArrayList<IPropertyDef>();
		for (Object fact : facts.getChildren("NEW_FACT")) {
			aipd.add(new FactInstance((Element) fact));
		}
		return new IndividualData(aipd, null);
	}
}
