// Stand-in for the framework's XSLT helper (outside code that can't be had); hands on to jdom's XSLTransformer.
package bramelor.common.xml;

import java.io.File;

import org.jdom.Document;
import org.jdom.transform.XSLTransformException;
import org.jdom.transform.XSLTransformer;

public class XMLTransformer {

	public static Document getTransformedDocument(Document doc, File xsl) throws XSLTransformException {
		return new XSLTransformer(xsl).transform(doc);
	}
}
