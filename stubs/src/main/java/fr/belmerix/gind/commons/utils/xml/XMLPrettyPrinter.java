package fr.belmerix.gind.commons.utils.xml;

import org.w3c.dom.Node;

/**
 * Stand-in for the framework's XML printer: a node as indented text.
 */
public class XMLPrettyPrinter {

    public static String print(Node node) {
        return XMLCompactPrinter.print(node, true);
    }
}
