package fr.belmerix.gind.commons.utils.xml;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Stand-in for the framework's calendar helper.
 */
public class XMLGregorianCalendarHelper {

    private static final XMLGregorianCalendarHelper INSTANCE = new XMLGregorianCalendarHelper();

    public static XMLGregorianCalendarHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The current time. The collaboration and knowledge space names are not used here.
     */
    public XMLGregorianCalendar getNewCalendar(String collaborationName, String knowledgeSpaceName) throws Exception {
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
    }
}
