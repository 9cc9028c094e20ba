package fr.belmerix.gind.event.consumer;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Stand-in for the framework's notification consumer base: subscribes its own address to a
 * producer's topic, over SOAP or in-process, and unsubscribes over SOAP. Subclasses are the
 * consumer endpoints that receive Notify.
 */
public abstract class AbstractNotifierClient {

    private final String address;

    public AbstractNotifierClient(String address) throws Exception {
        this.address = address;
    }

    /**
     * Returns the subscription id. The last argument is null for every caller and carries nothing.
     */
    public String subscribeOn(String producerAddress, QName topic, GJaxbAndmessageContaining filter, Object extension) throws Exception {
        GJaxbSubscribeResponse response = (GJaxbSubscribeResponse) WSNHelper.getInstance().invoke(producerAddress,
                WSNHelper.getInstance().createSubscription(address, topic, filter, extension));
        return response.getSubscriptionReference().getAddress().getValue();
    }

    public String subscribeOn(NotificationManagerImpl producer, QName topic, GJaxbAndmessageContaining filter, Object extension) throws Exception {
        return producer.subscribe(WSNHelper.getInstance().createSubscription(address, topic, filter, extension))
                .getSubscriptionReference().getAddress().getValue();
    }

    public void unsubscribeOn(String producerAddress, String subscriptionId) throws Exception {
        Element id = DOMUtil.getInstance().newDocument().createElementNS("http://docs.oasis-open.org/wsn/b-2", "SubscriptionId");
        id.setTextContent(subscriptionId);
        GJaxbUnsubscribe request = new GJaxbUnsubscribe();
        request.getAny().add(id);
        WSNHelper.getInstance().invoke(producerAddress, request);
    }
}
