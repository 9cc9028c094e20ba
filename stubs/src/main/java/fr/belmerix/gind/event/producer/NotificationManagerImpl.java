package fr.belmerix.gind.event.producer;

import fr.belmerix.gind.event.consumer.Consumer;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbAttributedURIType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbEndpointReferenceType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotificationMessageHolderType;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribeResponse;
import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Stand-in for the framework's WS-Notification producer: a SOAP endpoint that takes Subscribe and
 * Unsubscribe, and a notifier that sends Notify to the consumers subscribed to a topic. Only the
 * address of the constructor's arguments is used here.
 */
@WebService(serviceName = "NotificationProducerService", targetNamespace = "http://docs.oasis-open.org/wsn/b-2")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class NotificationManagerImpl {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationManagerImpl.class.getName());

    private final String address;

    private final Map<String, Consumer> subscriptions = new ConcurrentHashMap<>();

    private final Notifier notifier = new Notifier();

    public NotificationManagerImpl(String address, String storageAddress, String name, Map<String, Object> context,
                                   GJaxbTopicSetType topicSet, Object extension, ResourcesManager[] resourcesManagers) {
        this.address = address;
    }

    @WebMethod(exclude = true)
    public String getAddress() {
        return address;
    }

    @WebMethod(exclude = true)
    public Notifier getNotifier() {
        return notifier;
    }

    /**
     * The subscription id is answered as the address of the subscription reference.
     */
    @WebMethod(operationName = "Subscribe")
    @WebResult(name = "SubscribeResponse", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "SubscribeResponse")
    public GJaxbSubscribeResponse subscribe(@WebParam(name = "Subscribe", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "Subscribe") GJaxbSubscribe subscribe) {
        GJaxbAndmessageContaining filter = subscribe.getFilter().getAndmessageContaining();
        String id = UUID.randomUUID().toString();
        subscriptions.put(id, new Consumer(subscribe.getConsumerReference().getAddress().getValue(),
                subscribe.getFilter().getTopicExpression(), filter == null ? List.of() : filter.getMessage()));
        GJaxbSubscribeResponse response = new GJaxbSubscribeResponse();
        response.setSubscriptionReference(new GJaxbEndpointReferenceType());
        response.getSubscriptionReference().setAddress(new GJaxbAttributedURIType());
        response.getSubscriptionReference().getAddress().setValue(id);
        return response;
    }

    /**
     * Each entry is a subscription id: a string in-process, an element holding it over SOAP.
     */
    @WebMethod(operationName = "Unsubscribe")
    @WebResult(name = "UnsubscribeResponse", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "UnsubscribeResponse")
    public GJaxbUnsubscribeResponse unsubscribe(@WebParam(name = "Unsubscribe", targetNamespace = "http://docs.oasis-open.org/wsn/b-2", partName = "Unsubscribe") GJaxbUnsubscribe unsubscribe) {
        for (Object id : unsubscribe.getAny()) {
            subscriptions.remove(id instanceof Element ? ((Element) id).getTextContent() : String.valueOf(id));
        }
        return new GJaxbUnsubscribeResponse();
    }

    /**
     * Finds and notifies the consumers of a topic. The trailing null and false arguments that
     * every caller passes carry nothing here.
     */
    public class Notifier {

        /**
         * The consumers subscribed to the topic whose every filter string occurs in the message's
         * JSON text.
         */
        public List<Consumer> findClientsForTopic(QName topic, Object message, boolean flag) throws Exception {
            String json = JSONJAXBContext.getInstance().marshallAnyElement(message);
            return subscriptions.values().stream().filter(c -> c.accepts(topic, json)).collect(Collectors.toList());
        }

        public void sendNotificationOnTopic(Object message, QName topic, Object extension, boolean flag) throws Exception {
            sendNotificationOnTopic(message, topic, findClientsForTopic(topic, message, flag), extension, flag);
        }

        /**
         * Sends one Notify to each consumer; one that cannot be reached is logged and skipped.
         */
        public void sendNotificationOnTopic(Object message, QName topic, List<Consumer> consumers, Object extension, boolean flag) throws Exception {
            GJaxbNotificationMessageHolderType holder = new GJaxbNotificationMessageHolderType();
            holder.setTopic(topic);
            holder.setMessage(new GJaxbNotificationMessageHolderType.Message());
            holder.getMessage().setAny(XMLJAXBContext.getInstance().marshallAnyElement(message).getDocumentElement());
            GJaxbNotify notify = new GJaxbNotify();
            notify.getNotificationMessage().add(holder);
            for (Consumer consumer : consumers) {
                try {
                    WSNHelper.getInstance().invoke(consumer.getAddress(), notify);
                } catch (Exception e) {
                    LOG.warn("Consumer {} cannot be reached: {}", consumer.getAddress(), e.getMessage());
                }
            }
        }
    }
}
