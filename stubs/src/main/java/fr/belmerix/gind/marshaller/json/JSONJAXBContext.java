package fr.belmerix.gind.marshaller.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

/**
 * Stand-in for the framework's JSON marshaller of JAXB classes: the root is wrapped under its
 * element name ({"instanceInfo" : {...}}), fields are named as in XML, QNames are written as
 * {namespace}local, dates as milliseconds, and output is indented with " : " between names and
 * values.
 */
public class JSONJAXBContext {

    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JakartaXmlBindAnnotationModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(SerializationFeature.WRAP_ROOT_VALUE, SerializationFeature.INDENT_OUTPUT)
            .enable(DeserializationFeature.UNWRAP_ROOT_VALUE);

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }

    public String marshallAnyElement(Object element) throws Exception {
        return mapper.writeValueAsString(element);
    }

    public Object unmarshall(String json, Class<?> type) throws Exception {
        return mapper.readValue(json, type);
    }
}
