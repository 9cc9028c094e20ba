package fr.belmerix.gind.monitoring.server;

import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbMonitoringInstanceProgression;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessInformation;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.processmonitoring.AddExchangeFault;
import fr.belmerix.gind.processmonitoring.data.GJaxbDeleteExchanges;
import fr.belmerix.gind.processmonitoring.data.GJaxbDeleteProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchange;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchanges;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInformation;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstances;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Instances, exchanges and deployments kept by the running server, through its SOAP endpoint.
 */
class ProcessMonitoringTest extends ServerTestBase {

    /**
     * Reads one instance back by its process instance id; the tests expect null, not a fault, for
     * an id the server does not know.
     */
    private GJaxbInstanceInfo instance(String instanceId) throws Exception {
        GJaxbGetProcessInstance request = new GJaxbGetProcessInstance();
        request.setProcessInstanceId(instanceId);
        return monitoring.getProcessInstance(request).getInstanceInfo();
    }

    /**
     * Lists the exchange ids of one instance in the order the server returns them; the tests
     * compare them with lists in the order the exchanges were added.
     */
    private List<String> exchangeIds(String instanceId) throws Exception {
        GJaxbGetExchanges request = new GJaxbGetExchanges();
        request.setProcessInstanceId(instanceId);
        return monitoring.getExchanges(request).getExchange().stream().map(GJaxbExchange::getExchangeId).collect(Collectors.toList());
    }

    @Test
    void deployedProcessIsAnswered() throws Exception {
        // A second process besides the Order process that the base class deploys before each test.
        QName name = new QName("http://example.org/process", "Deployed");
        deploy(process(name, "a", "b"));
        GJaxbGetProcessInformation request = new GJaxbGetProcessInformation();
        request.setProcessQName(name);
        GJaxbProcessInformation answered = monitoring.getProcessInformation(request).getProcessInformation();
        // The task ids come back in the order they were deployed.
        assertEquals(List.of("a", "b"), answered.getTaskInformation().stream().map(t -> t.getTaskId()).collect(Collectors.toList()));
    }

    @Test
    void instancesAreStoredListedAndUpdated() throws Exception {
        // "o1" belongs to another process, so listing by PROCESS must leave it out.
        QName other = new QName("http://example.org/process", "Other");
        addInstance("i1", PROCESS);
        addInstance("i2", PROCESS);
        addInstance("o1", other);

        // On add, the server gives the instance an id of its own besides the process instance id.
        assertNotNull(instance("i1").getId());
        GJaxbGetProcessInstances list = new GJaxbGetProcessInstances();
        list.setProcessQName(PROCESS);
        assertEquals(List.of("i1", "i2"), monitoring.getProcessInstances(list).getInstanceInfo().stream()
                .map(GJaxbInstanceInfo::getProcessInstanceId).collect(Collectors.toList()));

        GJaxbUpdateProcessInstance update = new GJaxbUpdateProcessInstance();
        // The stored info is sent back with one field changed, so the update carries the id that
        // the server gave.
        update.setInstanceInfo(instance("i1"));
        update.getInstanceInfo().setCollaborationName("team");
        monitoring.updateProcessInstance(update);
        assertEquals("team", instance("i1").getCollaborationName());
        assertNull(instance("unknown"));
    }

    @Test
    void exchangesMoveTheProgression() throws Exception {
        QName nested = new QName("http://example.org/process", "Nested");
        GJaxbProcessInformation process = process(nested, "a", "b", "c");
        // Task b holds a sub-process with two tasks; the assertion below expects five steps in
        // all, the three top tasks plus b1 and b2.
        process.getTaskInformation().get(1).setProcessInformation(process(new QName("http://example.org/process", "Sub"), "b1", "b2"));
        deploy(process);
        addInstance("n1", nested);

        GJaxbExchange out = exchange("x1", "n1", "a", GJaxbProcessStatusType.STARTED);
        out.setProcessQName(nested);
        addExchange(out);
        GJaxbExchange fault = exchange("x2", "n1", "b", GJaxbProcessStatusType.STARTED);
        fault.setProcessQName(nested);
        // A fault with no response is expected to mark task b as ERROR rather than DONE.
        fault.setOut(null);
        fault.setFault("failure");
        addExchange(fault);
        GJaxbExchange inOnly = exchange("x3", "n1", "c", GJaxbProcessStatusType.ENDED);
        inOnly.setProcessQName(nested);
        // An IN_ONLY exchange with no response counts as done, and its ENDED status is expected to
        // end the instance.
        inOnly.setPattern(GJaxbPatternType.IN_ONLY);
        inOnly.setOut(null);
        addExchange(inOnly);

        GJaxbInstanceInfo info = instance("n1");
        GJaxbMonitoringInstanceProgression progression = info.getMonitoringInstanceProgression();
        assertEquals(5, progression.getTotalSteps());
        // Three steps are current, one for each of a, b and c, which got exchanges; b1 and b2 got
        // none.
        assertEquals(3, progression.getCurrentStep());
        assertEquals(List.of("a DONE", "b ERROR", "c DONE"), progression.getTasksOrdering().getTask().stream()
                .map(t -> t.getTaskId() + " " + t.getStatus()).collect(Collectors.toList()));
        assertEquals(GJaxbProcessStatusType.ENDED, info.getStatus());
        // The instance time is end minus start in milliseconds, taken from the start set by
        // addInstance and the end set when the instance ended.
        assertEquals(info.getEndAt().toGregorianCalendar().getTimeInMillis() - info.getStartAt().toGregorianCalendar().getTimeInMillis(), info.getTime());
        assertTrue(info.getTime() >= 0);
    }

    @Test
    void exchangesAreStoredUpdatedAndDeletedWithTheirInstance() throws Exception {
        addInstance("d1", PROCESS);
        // Uses the base class defaults: PROCESS, IN_OUT, with both a request and a response.
        addExchange(exchange("x1", "d1", "t1", GJaxbProcessStatusType.STARTED));

        GJaxbGetExchange get = new GJaxbGetExchange();
        get.setExchangeId("x1");
        // The copy read back carries the id the server gave it, so this first update finds the
        // stored exchange by that id.
        GJaxbExchange stored = monitoring.getExchange(get).getExchange();
        stored.setOut("changed by id");
        GJaxbUpdateExchange update = new GJaxbUpdateExchange();
        update.setExchange(stored);
        monitoring.updateExchange(update);
        assertEquals("changed by id", monitoring.getExchange(get).getExchange().getOut());

        // A new object has only the exchange id "x1" and no server id; with createIfNotExist it
        // must still replace x1, as checked below, while x2 is unknown and is created.
        GJaxbExchange changed = exchange("x1", "d1", "t1", GJaxbProcessStatusType.STARTED);
        changed.setOut("changed by exchange id");
        update.setExchange(changed);
        update.setCreateIfNotExist(true);
        monitoring.updateExchange(update);
        update.setExchange(exchange("x2", "d1", "t2", GJaxbProcessStatusType.STARTED));
        monitoring.updateExchange(update);
        assertEquals("changed by exchange id", monitoring.getExchange(get).getExchange().getOut());
        assertEquals(List.of("x1", "x2"), exchangeIds("d1"));

        GJaxbDeleteExchanges delete = new GJaxbDeleteExchanges();
        // deleteExchanges takes the server ids, not the exchange ids, and answers with the
        // exchanges it removed.
        delete.getExchangeId().add(stored.getId());
        assertEquals("x1", monitoring.deleteExchanges(delete).getExchange().get(0).getExchangeId());
        assertEquals(List.of("x2"), exchangeIds("d1"));

        GJaxbDeleteProcessInstance deleteInstance = new GJaxbDeleteProcessInstance();
        deleteInstance.setProcessInstanceId("d1");
        // Deleting the instance also removes its exchanges, so the listing for d1 is empty
        // afterwards.
        assertEquals("d1", monitoring.deleteProcessInstance(deleteInstance).getInstanceInfo().getProcessInstanceId());
        assertNull(instance("d1"));
        assertEquals(List.of(), exchangeIds("d1"));
    }

    /**
     * Builds an update that creates the exchange when the server finds no match.
     */
    private GJaxbUpdateExchange createIfNotExist(GJaxbExchange exchange) {
        GJaxbUpdateExchange update = new GJaxbUpdateExchange();
        update.setExchange(exchange);
        update.setCreateIfNotExist(true);
        return update;
    }

    @Test
    void concurrentExchangeUpdatesAreAllKept() throws Exception {
        // Eight tasks, each with an exchange that waits for its response
        QName wide = new QName("http://example.org/process", "Wide");
        // Eight tasks give eight exchanges, all started and still without a response.
        String[] taskIds = {"a0", "a1", "a2", "a3", "a4", "a5", "a6", "a7"};
        deploy(process(wide, taskIds));
        addInstance("w1", wide);
        List<GJaxbExchange> started = new ArrayList<>();
        for (String taskId : taskIds) {
            GJaxbExchange exchange = exchange("y" + taskId, "w1", taskId, GJaxbProcessStatusType.STARTED);
            exchange.setProcessQName(wide);
            exchange.setOut(null);
            addExchange(exchange);
            started.add(exchange);
        }
        // One exchange "z" on task a0 that every client below sends under the same id.
        GJaxbExchange repeated = exchange("z", "w1", "a0", GJaxbProcessStatusType.STARTED);
        repeated.setProcessQName(wide);

        // All responses at once, each beside a new exchange sent under one id by every client
        List<Callable<Object>> calls = new ArrayList<>();
        for (GJaxbExchange exchange : started) {
            // Each lambda holds its own exchange object, so the response is set on it before the
            // calls run.
            exchange.setOut("response");
            calls.add(() -> monitoring.updateExchange(createIfNotExist(exchange)));
            calls.add(() -> monitoring.updateExchange(createIfNotExist(repeated)));
        }
        // One thread per call, sixteen in all, so every update is in flight at the same time.
        ExecutorService clients = Executors.newFixedThreadPool(calls.size());
        try {
            for (Future<Object> call : clients.invokeAll(calls)) {
                // Future.get rethrows any failure of a call, wrapped in an ExecutionException, so
                // the test fails on it.
                call.get();
            }
        } finally {
            clients.shutdown();
        }
        // All eight responses must count; a step lost to a concurrent write would leave fewer than
        // eight.
        assertEquals(8, instance("w1").getMonitoringInstanceProgression().getCurrentStep());
        // Eight concurrent creates of "z" must store it once.
        assertEquals(1, exchangeIds("w1").stream().filter("z"::equals).count());
    }

    @Test
    void exchangeUpdatesShareOneNotificationThread() throws Exception {
        addInstance("s1", PROCESS);
        addExchange(exchange("x1", "s1", "t1", GJaxbProcessStatusType.STARTED));
        // Thread.activeCount is only an estimate of the live threads in the current thread group.
        int threads = Thread.activeCount();
        for (int i = 0; i < 10; i++) {
            monitoring.updateExchange(createIfNotExist(exchange("x1", "s1", "t1", GJaxbProcessStatusType.STARTED)));
        }
        // A margin of five allows for unrelated threads, yet ten updates that each start a thread
        // of their own would go past it.
        assertTrue(Thread.activeCount() < threads + 5, threads + " threads before, " + Thread.activeCount() + " after");
    }

    @Test
    void exchangeOfAnUndeployedProcessIsAFault() throws Exception {
        // This process is never deployed, though an instance of it is added.
        QName undeployed = new QName("http://example.org/process", "Undeployed");
        addInstance("u1", undeployed);
        GJaxbExchange exchange = exchange("x1", "u1", "t1", GJaxbProcessStatusType.STARTED);
        exchange.setProcessQName(undeployed);
        AddExchangeFault fault = assertThrows(AddExchangeFault.class, () -> addExchange(exchange));
        assertTrue(fault.getMessage().contains("processInfo"), fault.getMessage());
    }
}
