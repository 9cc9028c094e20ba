/*
 * Receives WS-Notification messages and acts on two event kinds. A deploy-process event registers
 * process information with the process monitoring component. An update-exchange event refreshes
 * the matching instance's progression and republishes it on two monitoring topics through the
 * producer's notifier; once the exchange held before that update showed the process ended or
 * crashed, it drops and cancels that instance's subscriptions. processMonit must be set through
 * setProcessMonit before notifications arrive, since both paths go through it, and notify and
 * handleMessage synchronize on this object, so notifications are handled one at a time.
 */
package fr.belmerix.gind.monitoring.server;

import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.consumer.Consumer;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbMonitoringInstanceProgression;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventtype.GJaxbDeployProcessEvent;
import fr.belmerix.gind.eventtype.GJaxbMonitoringProcessInstanceProgressionEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateExchangeEvent;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbUnsubscribe;

import jakarta.jws.Oneway;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
public class ExchangesNotifier extends AbstractNotifierClient {

    private static Logger LOG = LoggerFactory.getLogger(ExchangesNotifier.class.getName());

    /**
     * Source of instance data, the subscription map and the notification producer; null until
     * setProcessMonit is called.
     */
    private ProcessMonitoringImpl processMonit = null;

    public ExchangesNotifier(String address) throws Exception {
        super(address);
    }

    public void setProcessMonit(ProcessMonitoringImpl processMonit) {
        this.processMonit = processMonit;
    }

    /**
     * Only the first message of the notification is examined, and root elements other than the two
     * EventType names are ignored. Any exception is logged with the compact message rather than
     * thrown, since this one-way operation sends no reply.
     */
    @Oneway
    @WebMethod(operationName = "Notify", action = "http://www.gind.belmerix.fr/notifier/Notify")
    public synchronized void notify(@WebParam(partName = "Notify", name = "Notify", targetNamespace = "http://docs.oasis-open.org/wsn/b-2") GJaxbNotify notify) {
        Document msg = null;
        try {
            msg = WSNHelper.getInstance().getFirstMessageInNotification(notify);
            if (LOG.isTraceEnabled()) {
                LOG.trace("message received: {}", XMLPrettyPrinter.print(msg));
            }
            // Dispatch matches both local name and namespace, so a same-named element from another
            // namespace is not handled.
            if (msg.getDocumentElement().getLocalName().equals("updateExchangeEvent") && msg.getDocumentElement().getNamespaceURI().equals("http://www.gind.belmerix.fr/EventType")) {
                GJaxbUpdateExchangeEvent payload = (GJaxbUpdateExchangeEvent) XMLJAXBContext.getInstance().unmarshallDocument(msg, GJaxbUpdateExchangeEvent.class);
                GJaxbExchange exchange = payload.getExchange();
                LOG.trace("exchange: {}", exchange);
                handleMessage(exchange);
            } else if (msg.getDocumentElement().getLocalName().equals("deployProcessEvent") && msg.getDocumentElement().getNamespaceURI().equals("http://www.gind.belmerix.fr/EventType")) {
                GJaxbDeployProcessEvent payload = (GJaxbDeployProcessEvent) XMLJAXBContext.getInstance().unmarshallDocument(msg, GJaxbDeployProcessEvent.class);
                this.processMonit.addProcessInformation(payload.getProcessInformation());
            }
        } catch (Exception e) {
            LOG.error("Failed to handle notification: {}", XMLCompactPrinter.print(msg), e);
        }
    }

    /**
     * Looks up the instance by id, copies its status into the progression, replaces the
     * progression's last exchange with the notified one and publishes the result. The
     * ended-or-crashed test then reads the last exchange held before this replacement, so
     * subscriptions are released on the notification after the one that first carried ENDED or
     * CRASHED.
     */
    private synchronized void handleMessage(GJaxbExchange exchange) throws Exception {

        GJaxbGetProcessInstance requestInst = new GJaxbGetProcessInstance();
        requestInst.setProcessInstanceId(exchange.getProcessInstanceId());
        GJaxbInstanceInfo instanceInfo = this.processMonit.getProcessInstance(requestInst).getInstanceInfo();
        assert instanceInfo != null;
        if (instanceInfo != null) {
            // Status is taken from the instance record, so the published progression carries the
            // instance's own status.
            instanceInfo.getMonitoringInstanceProgression().setProcessStatus(instanceInfo.getStatus());
            GJaxbMonitoringInstanceProgression.LastExchange storedLastExchange = instanceInfo.getMonitoringInstanceProgression().getLastExchange();
            if (exchange != null) {
                GJaxbMonitoringInstanceProgression.LastExchange notifiedExchange = new GJaxbMonitoringInstanceProgression.LastExchange();
                notifiedExchange.setExchange(exchange);
                instanceInfo.getMonitoringInstanceProgression().setLastExchange(notifiedExchange);
            }
            notifyOnChangeProgression(instanceInfo.getMonitoringInstanceProgression(), instanceInfo.getCollaborationName(), instanceInfo.getKnowledgeSpaceName());
            if (storedLastExchange != null && storedLastExchange.getExchange() != null && storedLastExchange.getExchange().getProcessStatus() != null && (storedLastExchange.getExchange().getProcessStatus().equals(GJaxbProcessStatusType.ENDED) || storedLastExchange.getExchange().getProcessStatus().equals(GJaxbProcessStatusType.CRASHED))) {
                // Reads exchange, which the start of this method already dereferences even though
                // the check above tests it for null.
                LOG.info("Process instance {} ended or crashed", exchange.getProcessInstanceId());

                // Removing the entry means a later notification for the same instance gets null
                // here and does not unsubscribe again.
                SubscriptionIdManager subscriptionIds = this.processMonit.getSubscriptionProcessMap().remove(exchange.getProcessInstanceId());
                LOG.trace("subscriptionIds of {}: {}", exchange.getProcessInstanceId(), subscriptionIds);
                if (subscriptionIds != null) {
                    // The document-topic subscription is cancelled through unsubscribeOn against
                    // the producer address, while the monitoring-topic one is cancelled by a
                    // direct unsubscribe request to the producer carrying its id.
                    unsubscribeOn(this.processMonit.getProducer().getAddress(), subscriptionIds.getSubscriptionIdToDocumentTopic());

                    GJaxbUnsubscribe request = new GJaxbUnsubscribe();
                    request.getAny().add(subscriptionIds.getSubscriptionIdToMonitoringTopic());
                    this.processMonit.getProducer().unsubscribe(request);
                }
            }
        }
    }

    /**
     * Sends one progression event to the clients of the per-instance topic and then to those of
     * the all-instances topic. Locking the notifier keeps the lookups and sends for both topics
     * together against other code locking the same notifier. Failures are only logged as warnings,
     * so handleMessage still goes on to its subscription cleanup.
     */
    private void notifyOnChangeProgression(GJaxbMonitoringInstanceProgression progress, String collaborationName, String knowledgeSpaceName) {
        assert progress != null;
        try {
            synchronized (this.processMonit.getProducer().getNotifier()) {
                GJaxbMonitoringProcessInstanceProgressionEvent notif = new GJaxbMonitoringProcessInstanceProgressionEvent();
                notif.setMonitoringInstanceProgression(progress);
                notif.setCollaborationName(collaborationName);
                notif.setKnowledgeSpaceName(knowledgeSpaceName);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("notif send: \n{}", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(notif)));
                }

                QName topic = new QName("http://www.gind.belmerix.fr/EventType", "monitoringProcessInstanceProgressionTopic");
                List<Consumer> eprs = this.processMonit.getProducer().getNotifier().findClientsForTopic(topic, notif, false);
                this.processMonit.getProducer().getNotifier().sendNotificationOnTopic(notif, topic, eprs, null, false);

                QName topicAll = new QName("http://www.gind.belmerix.fr/EventType", "monitoringAllProcessInstancesProgressionTopic");
                List<Consumer> eprsAll = this.processMonit.getProducer().getNotifier().findClientsForTopic(topicAll, notif, false);
                this.processMonit.getProducer().getNotifier().sendNotificationOnTopic(notif, topicAll, eprsAll, null, false);
            }
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
        }
    }
}
