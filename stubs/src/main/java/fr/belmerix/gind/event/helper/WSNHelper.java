package fr.belmerix.gind.event.helper;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbAttributedURIType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbEndpointReferenceType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbFilterType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.ObjectFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.ws.Dispatch;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.soap.SOAPBinding;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * Stand-in for the framework's WS-Notification helper: builds Subscribe requests, reads Notify
 * messages, and sends WS-Notification requests over SOAP.
 */
public class WSNHelper {

    private static final WSNHelper INSTANCE = new WSNHelper();

    private static final QName PORT = new QName("http://docs.oasis-open.org/wsn/b-2", "NotificationPort");

    private final JAXBContext context;

    private WSNHelper() {
        try {
            context = JAXBContext.newInstance(ObjectFactory.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static WSNHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The filter may be null; the last argument is null for every caller and carries nothing.
     */
    public GJaxbSubscribe createSubscription(String consumerAddress, QName topic, GJaxbAndmessageContaining filter, Object extension) {
        GJaxbSubscribe subscribe = new GJaxbSubscribe();
        subscribe.setConsumerReference(new GJaxbEndpointReferenceType());
        subscribe.getConsumerReference().setAddress(new GJaxbAttributedURIType());
        subscribe.getConsumerReference().getAddress().setValue(consumerAddress);
        subscribe.setFilter(new GJaxbFilterType());
        subscribe.getFilter().setTopicExpression(topic);
        subscribe.getFilter().setAndmessageContaining(filter);
        return subscribe;
    }

    public Document getFirstMessageInNotification(GJaxbNotify notify) throws Exception {
        Document document = DOMUtil.getInstance().newDocument();
        document.appendChild(document.importNode(notify.getNotificationMessage().get(0).getMessage().getAny(), true));
        return document;
    }

    /**
     * Sends Subscribe, Unsubscribe or Notify to the endpoint at this address and returns the
     * response element; Notify is one-way and returns null.
     */
    public Object invoke(String address, Object request) throws Exception {
        Service service = Service.create(new QName(PORT.getNamespaceURI(), "NotificationService"));
        service.addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, address);
        Dispatch<Object> dispatch = service.createDispatch(PORT, context, Service.Mode.PAYLOAD);
        if (request instanceof GJaxbNotify) {
            dispatch.invokeOneWay(request);
            return null;
        }
        return dispatch.invoke(request);
    }
}
