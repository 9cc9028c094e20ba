/*
 * Serializes a node with a new JAXP transformer and no XML declaration, falling back to the node's
 * toString when the transform fails.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Stand-in for the framework's XML printer: a node as text on one line ("null" for none).
 */
public class XMLCompactPrinter {

    public static String print(Node node) {
        return print(node, false);
    }

    static String print(Node node, boolean indent) {
        if (node == null) {
            return "null";
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            return String.valueOf(node);
        }
    }
}
