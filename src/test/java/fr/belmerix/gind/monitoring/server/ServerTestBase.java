/*
 * Gives each server test a server of its own: before each test it picks a free port, writes a
 * properties file, starts a MonitoringLauncher with in-memory storage, builds a SOAP client from
 * the published WSDL and deploys the Order process. After each test it stops the launcher. One
 * WorkflowContainer, created the first time engineAddress is called and held in static fields,
 * serves every test in the JVM. Static helpers build configurations, processes and exchanges, and
 * the instance helpers call the server through the client, with deploy polling until the server
 * knows the process.
 */
package fr.belmerix.gind.monitoring.server;

import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessInformation;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbServiceInformation;
import fr.belmerix.gind.eventcommonsdata.GJaxbTaskInformation;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.monitoring.launcher.MonitoringLauncher;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbAddExchange;
import fr.belmerix.gind.processmonitoring.data.GJaxbAddProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInformation;
import fr.belmerix.gind.workflow.engine.WorkflowContainer;

import jakarta.xml.ws.Service;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts, for each test, a monitoring server through its launcher, beside one workflow engine
 * stand-in in this JVM, and gives a SOAP client of its ProcessMonitoring endpoint.
 */
public abstract class ServerTestBase {

    /**
     * The process deployed before each test, with tasks t1 and t2, and the default process of
     * exchanges built here.
     */
    protected static final QName PROCESS = new QName("http://example.org/process", "Order");

    /**
     * Static, so the engine created on the first call to engineAddress is kept for every later
     * test.
     */
    private static WorkflowContainer engine;
    private static String engineAddress;

    protected MonitoringLauncher launcher;
    protected String baseAddress;
    protected ProcessMonitoringItf monitoring;

    /**
     * Binding port 0 makes the system pick a free port; the socket is closed before returning, so
     * the port is only known to be free at that moment.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Configuration is read from a file path, so the text goes to a temporary file removed when
     * the JVM exits.
     */
    public static Configuration configuration(String content) throws Exception {
        File file = File.createTempFile("monitoring", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return new Configuration(file.getPath());
    }

    /**
     * Synchronized so that callers racing on the first call create one container; later calls
     * return the same address.
     */
    public static synchronized String engineAddress() throws Exception {
        if (engine == null) {
            engineAddress = "http://localhost:" + freePort() + "/";
            engine = new WorkflowContainer(engineAddress);
        }
        return engineAddress;
    }

    @BeforeEach
    void startServer() throws Exception {
        int port = freePort();
        baseAddress = "http://localhost:" + port + "/";
        launcher = new MonitoringLauncher();
        // Naming the in-memory storage after the port gives each server its own store.
        launcher.startRunner(configuration("host=localhost\nport=" + port + "\nstorage=memory://" + port
                + "\nworkflow-engine-address=" + engineAddress() + "\n"));
        // The client reaches the server over HTTP through the WSDL it publishes; the QName must
        // match the service named in that WSDL.
        monitoring = Service.create(new URL(baseAddress + "ProcessMonitoring?wsdl"),
                new QName("http://www.gind.belmerix.fr/ProcessMonitoring", "ProcessMonitoring")).getPort(ProcessMonitoringItf.class);
        // This has to come after the client is set, since deploy polls the server through it.
        deploy(process(PROCESS, "t1", "t2"));
    }

    @AfterEach
    void stopServer() throws Exception {
        launcher.stopRunner();
    }

    /**
     * Checks the condition every 20 ms and fails the test once ten seconds pass with it still
     * false; an exception from the condition ends the wait at once.
     */
    static void await(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Deploys through the engine stand-in and waits until the server answers it. */
    protected void deploy(GJaxbProcessInformation process) throws Exception {
        // The server learns of the deployment from the engine and not from this call, hence the
        // wait below.
        engine.deploy(process);
        GJaxbGetProcessInformation request = new GJaxbGetProcessInformation();
        request.setProcessQName(process.getServiceInformation().getServiceQName());
        await("deployment", () -> {
            try {
                // The answer is null until the server knows the process; checked exceptions are
                // wrapped because a BooleanSupplier cannot throw them.
                return monitoring.getProcessInformation(request).getProcessInformation() != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Tasks keep the order of the arguments and are named "task " plus their id; none has a
     * sub-process.
     */
    protected static GJaxbProcessInformation process(QName name, String... taskIds) {
        GJaxbProcessInformation process = new GJaxbProcessInformation();
        process.setServiceInformation(new GJaxbServiceInformation());
        process.getServiceInformation().setServiceQName(name);
        for (String taskId : taskIds) {
            GJaxbTaskInformation task = new GJaxbTaskInformation();
            task.setTaskId(taskId);
            task.setTaskName("task " + taskId);
            process.getTaskInformation().add(task);
        }
        return process;
    }

    protected void addInstance(String instanceId, QName process) throws Exception {
        GJaxbInstanceInfo info = new GJaxbInstanceInfo();
        info.setProcessInstanceId(instanceId);
        info.setProcessQName(process);
        // The start is now; the progression test computes the instance time from it.
        info.setStartAt(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        GJaxbAddProcessInstance request = new GJaxbAddProcessInstance();
        request.setInstanceInfo(info);
        monitoring.addProcessInstance(request);
    }

    /**
     * Defaults to PROCESS, IN_OUT, request "request" and response "response"; tests change fields
     * for faults, IN_ONLY or other processes.
     */
    protected static GJaxbExchange exchange(String exchangeId, String instanceId, String taskId, GJaxbProcessStatusType status) {
        GJaxbExchange exchange = new GJaxbExchange();
        exchange.setExchangeId(exchangeId);
        exchange.setProcessInstanceId(instanceId);
        exchange.setProcessQName(PROCESS);
        exchange.setTaskId(taskId);
        exchange.setPattern(GJaxbPatternType.IN_OUT);
        exchange.setIn("request");
        exchange.setOut("response");
        exchange.setProcessStatus(status);
        return exchange;
    }

    protected void addExchange(GJaxbExchange exchange) throws Exception {
        GJaxbAddExchange request = new GJaxbAddExchange();
        request.setExchange(exchange);
        monitoring.addExchange(request);
    }
}
