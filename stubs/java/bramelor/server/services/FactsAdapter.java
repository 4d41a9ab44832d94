// Stand-in for the application server's facts adapter (outside code that can't be had): turns
// facts into data XML.
package bramelor.server.services;

import bramelor.server.dbmap.DataBaseMap;

import java.util.HashMap;

import org.jdom.Document;
import org.jdom.Element;

public class FactsAdapter {

	/**
	 * One element per object (NAME, IDO) with tableId IDO and id_node counting from 1, holding a
	 * dataproperty per fact: the property's name, the value, and action new for ORDER 2, else set.
	 */
	public static Document factsXMLToDataXML(DataBaseMap dataBaseMap, Document facts) {
		Element objects = new Element("objects");
		HashMap<String, Element> objectOfKey = new HashMap<String, Element>();
		for (Object o : facts.getRootElement().getChildren("NEW_FACT")) {
			Element fact = (Element) o;
			String key = fact.getAttributeValue("NAME") + "#" + fact.getAttributeValue("IDO");
			Element object = objectOfKey.get(key);
			if (object == null) {
				object = new Element(fact.getAttributeValue("NAME"));
				object.setAttribute("id_node", String.valueOf(objectOfKey.size() + 1));
				object.setAttribute("tableId", fact.getAttributeValue("IDO"));
				object.setAttribute("action", "set");
				objects.addContent(object);
				objectOfKey.put(key, object);
			}
			Element dataProperty = new Element("dataproperty");
			dataProperty.setAttribute("property", dataBaseMap.getPropertyName(Integer.parseInt(fact.getAttributeValue("PROP"))));
			dataProperty.setAttribute("value", fact.getText());
			dataProperty.setAttribute("action", "2".equals(fact.getAttributeValue("ORDER")) ? "new" : "set");
			object.addContent(dataProperty);
		}
		Element datos = new Element("datos");
		datos.addContent(objects);
		return new Document(datos);
	}
}
