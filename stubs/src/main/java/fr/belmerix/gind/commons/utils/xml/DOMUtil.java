/*
 * Keeps one namespace-aware factory, and each parse or new document gets its own builder.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Stand-in for the framework's DOM helper: namespace-aware parsing and new documents.
 */
public class DOMUtil {

    private static final DOMUtil INSTANCE = new DOMUtil();

    private final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    private DOMUtil() {
        factory.setNamespaceAware(true);
    }

    public static DOMUtil getInstance() {
        return INSTANCE;
    }

    public Document parse(InputStream input) throws Exception {
        return factory.newDocumentBuilder().parse(input);
    }

    public Document newDocument() throws Exception {
        return factory.newDocumentBuilder().newDocument();
    }
}
