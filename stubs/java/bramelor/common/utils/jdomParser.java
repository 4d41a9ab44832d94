// Stand-in for the framework's jdom helper (outside code that can't be had): parses, prints and
// searches jdom documents.
package bramelor.common.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class jdomParser {

	public static Document readXML(String xml) throws JDOMException, IOException {
		return new SAXBuilder().build(new StringReader(xml));
	}

	public static String returnXML(Document doc) {
		return new XMLOutputter(Format.getRawFormat()).outputString(doc);
	}

	public static String returnXML(Element elem) {
		return new XMLOutputter(Format.getRawFormat()).outputString(elem);
	}

	/** The elements below elem named name whose attribute has the given value; below its children too when recursive. */
	public static ArrayList<Element> findElementsByAt(Element elem, String name, String attribute, String value, boolean recursive) {
		ArrayList<Element> found = new ArrayList<Element>();
		for (Object child : elem.getChildren()) {
			Element childElem = (Element) child;
			if (childElem.getName().equals(name) && value.equals(childElem.getAttributeValue(attribute))) {
				found.add(childElem);
			}
			if (recursive) {
				found.addAll(findElementsByAt(childElem, name, attribute, value, true));
			}
		}
		return found;
	}
}
