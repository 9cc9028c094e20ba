/*
 * Checks that the server sends notifications to a consumer endpoint that the test publishes
 * itself. Before each test a RecordingConsumer is published on a free port, and after each test it
 * is stopped. Each test subscribes through the monitoring client, changes instances or adds
 * exchanges, and then polls the recorded strings with await, because notifications come from the
 * server on their own threads.
 */
package fr.belmerix.gind.monitoring.server;

import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.notifier.NotifierClient;
import fr.belmerix.gind.processmonitoring.data.GJaxbDeleteProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfAllInstances;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnProcessInstanceEventService;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstance;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Subscriptions of a consumer endpoint of the test's own, which records each event it receives
 * as "topic event instance".
 */
class SubscriptionTest extends ServerTestBase {

    /**
     * The annotation binds the class to the NotifierClient interface and its WSDL, so
     * Endpoint.publish exposes it as the consumer the server notifies.
     */
    @WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint",
            targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "wsdl/notifier.wsdl",
            endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")
    public static class RecordingConsumer implements NotifierClient {

        /**
         * A copy-on-write list, because notify runs on the endpoint's threads while the test
         * thread reads the list.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void notify(GJaxbNotify notify) {
            try {
                // The event is the first message in the notification; its root element's local
                // name gives the kind of event.
                Document event = WSNHelper.getInstance().getFirstMessageInNotification(notify);
                // Takes the first processInstanceId element in any namespace; an event without one
                // throws here and is recorded as that exception's text.
                String instance = event.getElementsByTagNameNS("*", "processInstanceId").item(0).getTextContent();
                // For example "allProcessInstanceTopic addProcessInstanceEvent e1": the topic's
                // local part, the event root's name, then the instance id.
                received.add(notify.getNotificationMessage().get(0).getTopic().getLocalPart() + " "
                        + event.getDocumentElement().getLocalName() + " " + instance);
            } catch (Exception e) {
                // Recording the error instead of throwing it keeps it out of the server's path and
                // shows it in the list when an assertion fails.
                received.add(e.toString());
            }
        }
    }

    private final RecordingConsumer consumer = new RecordingConsumer();
    private Endpoint consumerEndpoint;
    private String consumerAddress;

    @BeforeEach
    void publishConsumer() throws Exception {
        // A free port of its own, apart from the server's.
        consumerAddress = "http://localhost:" + freePort() + "/consumer";
        consumerEndpoint = Endpoint.publish(consumerAddress, consumer);
    }

    @AfterEach
    void stopConsumer() {
        // JUnit runs this subclass method before the base class stops the server.
        consumerEndpoint.stop();
    }

    /**
     * Waits for an exact recorded string.
     */
    private void awaitEvent(String event) throws Exception {
        await(event, () -> consumer.received.contains(event));
    }

    @Test
    void processInstanceEventsReachTheConsumer() throws Exception {
        GJaxbSubscribeOnProcessInstanceEventService subscribe = new GJaxbSubscribeOnProcessInstanceEventService();
        subscribe.setConsumerAddress(consumerAddress);
        assertTrue(monitoring.subscribeOnProcessInstanceEventService(subscribe).getSubscriptionId() != null);

        addInstance("e1", PROCESS);
        awaitEvent("allProcessInstanceTopic addProcessInstanceEvent e1");
        GJaxbGetProcessInstance get = new GJaxbGetProcessInstance();
        get.setProcessInstanceId("e1");
        GJaxbUpdateProcessInstance update = new GJaxbUpdateProcessInstance();
        update.setInstanceInfo(monitoring.getProcessInstance(get).getInstanceInfo());
        update.getInstanceInfo().setCollaborationName("after update");
        monitoring.updateProcessInstance(update);
        // The add already sent one update event, as it stores the instance again with its id
        await("update event", () -> consumer.received.stream().filter(
                "allProcessInstanceTopic updateProcessInstanceEvent e1"::equals).count() >= 2);
        GJaxbDeleteProcessInstance delete = new GJaxbDeleteProcessInstance();
        delete.setProcessInstanceId("e1");
        monitoring.deleteProcessInstance(delete);
        // Deleting the instance sends a delete event for it.
        awaitEvent("allProcessInstanceTopic deleteProcessInstanceEvent e1");
    }

    @Test
    void exchangesOfOneInstanceReachTheConsumerUntilItEnds() throws Exception {
        addInstance("mine", PROCESS);
        addInstance("other", PROCESS);
        GJaxbSubscribeOnExchangesOfInstance subscribe = new GJaxbSubscribeOnExchangesOfInstance();
        subscribe.setProcessInstanceId("mine");
        subscribe.setConsumerAddress(consumerAddress);
        monitoring.subscribeOnExchangesOfInstance(subscribe);
        // The string recorded for each progression event of "mine" through this subscription.
        String mine = "monitoringProcessInstanceProgressionTopic monitoringProcessInstanceProgressionEvent mine";

        // An exchange of the other instance, which this subscription must not deliver.
        addExchange(exchange("x1", "other", "t1", GJaxbProcessStatusType.STARTED));
        addExchange(exchange("x2", "mine", "t1", GJaxbProcessStatusType.STARTED));
        awaitEvent(mine);
        addExchange(exchange("x3", "mine", "t2", GJaxbProcessStatusType.ENDED));
        // Two events: x2 and x3, the exchange that ends the instance; x1 of "other" adds none.
        await("the progression of the end", () -> consumer.received.size() == 2);

        // Once ended, the instance's subscriptions are released: a consumer of all instances hears
        // of the next exchange, and this instance's subscription no longer does
        subscribeOnAllInstances();
        // A further exchange on the ended instance.
        addExchange(exchange("x4", "mine", "t2", GJaxbProcessStatusType.ENDED));
        awaitEvent("monitoringAllProcessInstancesProgressionTopic monitoringProcessInstanceProgressionEvent mine");
        assertEquals(List.of(mine, mine), consumer.received.subList(0, 2));
        // Exactly three events: two from the instance subscription and one from the subscription
        // to all instances, so the ended instance's subscription got nothing for x4.
        assertEquals(3, consumer.received.size(), consumer.received.toString());
    }

    @Test
    void exchangesOfAllInstancesReachTheConsumer() throws Exception {
        addInstance("a", PROCESS);
        addInstance("b", PROCESS);
        subscribeOnAllInstances();
        addExchange(exchange("x1", "a", "t1", GJaxbProcessStatusType.STARTED));
        addExchange(exchange("x2", "b", "t1", GJaxbProcessStatusType.STARTED));
        // One subscription gets the progression of both instances.
        awaitEvent("monitoringAllProcessInstancesProgressionTopic monitoringProcessInstanceProgressionEvent a");
        awaitEvent("monitoringAllProcessInstancesProgressionTopic monitoringProcessInstanceProgressionEvent b");
    }

    private void subscribeOnAllInstances() throws Exception {
        GJaxbSubscribeOnExchangesOfAllInstances all = new GJaxbSubscribeOnExchangesOfAllInstances();
        all.setConsumerAddress(consumerAddress);
        monitoring.subscribeOnExchangesOfAllInstances(all);
    }
}
