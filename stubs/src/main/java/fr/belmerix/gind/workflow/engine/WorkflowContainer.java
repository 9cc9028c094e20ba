package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.event.producer.ResourcesManager;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessInformation;
import fr.belmerix.gind.eventtype.GJaxbDeployProcessEvent;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;

import jakarta.xml.ws.Endpoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.xml.namespace.QName;

/**
 * Plain stand-in for the workflow engine host, which is not rebuilt here: a WS-Notification
 * producer published at its address + "Subscriber", which sends a deployProcessEvent on
 * allProcessTopic for each process description it is given. It registers itself in the
 * LocalRegistry, so a monitoring server in the same JVM subscribes to it in-process.
 */
public class WorkflowContainer {

    private final NotificationManagerImpl producer;

    public WorkflowContainer(String address) {
        producer = new NotificationManagerImpl(address + "Subscriber", null, "WorkflowContainer", new HashMap<>(), null, null, new ResourcesManager[0]);
        Endpoint.publish(address + "Subscriber", producer);
        LocalRegistry.getInstance().registerWS(this);
    }

    public Object getImplementation(Class<?> type) {
        return type.isInstance(producer) ? producer : null;
    }

    public void deploy(GJaxbProcessInformation processInformation) throws Exception {
        GJaxbDeployProcessEvent event = new GJaxbDeployProcessEvent();
        event.setProcessInformation(processInformation);
        producer.getNotifier().sendNotificationOnTopic(event, new QName("http://www.gind.belmerix.fr/EventType", "allProcessTopic"), null, false);
    }

    /**
     * Takes the engine's address (such as http://localhost:9100/), then deploys the process
     * description XML file named by each line read on standard input.
     */
    public static void main(String[] args) throws Exception {
        WorkflowContainer container = new WorkflowContainer(args[0]);
        System.out.println("Workflow engine stand-in: producer at " + args[0] + "Subscriber");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                container.deploy((GJaxbProcessInformation) XMLJAXBContext.getInstance().unmarshallDocument(new File(line.trim()).toURI().toURL(), GJaxbProcessInformation.class));
                System.out.println("Deployed " + line.trim());
            } catch (Exception e) {
                System.out.println("Cannot deploy " + line.trim() + ": " + e);
            }
        }
    }
}
