package fr.belmerix.gind.marshaller.xml;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import jakarta.xml.bind.JAXBContext;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Stand-in for the framework's XML marshaller: JAXB classes to and from DOM documents, one JAXB
 * context per class.
 */
public class XMLJAXBContext {

    private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

    private final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<>();

    public static XMLJAXBContext getInstance() {
        return INSTANCE;
    }

    private JAXBContext context(Class<?> type) {
        return contexts.computeIfAbsent(type, t -> {
            try {
                return JAXBContext.newInstance(t);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    public Object unmarshallDocument(URL url, Class<?> type) throws Exception {
        return unmarshall(new StreamSource(url.toString()), type);
    }

    public Object unmarshallDocument(Document document, Class<?> type) throws Exception {
        return unmarshall(new DOMSource(document), type);
    }

    // Unmarshalled as the given type, so both root element classes and named types are read
    private Object unmarshall(Source source, Class<?> type) throws Exception {
        return context(type).createUnmarshaller().unmarshal(source, type).getValue();
    }

    /**
     * The object must be a root element class.
     */
    public Document marshallAnyElement(Object element) throws Exception {
        Document document = DOMUtil.getInstance().newDocument();
        context(element.getClass()).createMarshaller().marshal(element, new DOMResult(document));
        return document;
    }
}
