/*
 * A SOAP service that records how workflow process instances progress. It keeps process instances,
 * their message exchanges and process descriptions in a remote storage service, as JSON wrapped in
 * an XML element, in collections named after this server's host and port. Process descriptions
 * also sit in a static in-memory map, and updateExchange reads them only from there, so
 * addProcessInformation must run for a process before its first exchange arrives. addExchange
 * stores an exchange, then calls updateExchange. updateExchange finds the task the exchange
 * belongs to, sets that task's status, recounts the steps and saves the instance through
 * updateProcessInstance. Every change is then announced on notification topics through one
 * background thread.
 */
package fr.belmerix.gind.monitoring.server;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.eventcommonsdata.GJaxbExchange;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.eventcommonsdata.GJaxbMonitoringInstanceProgression;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessInformation;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbServiceInformation;
import fr.belmerix.gind.eventcommonsdata.GJaxbTaskInformation;
import fr.belmerix.gind.eventcommonsdata.GJaxbTaskStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbTasksOrdering;
import fr.belmerix.gind.eventtype.GJaxbAddProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbDeleteProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateExchangeEvent;
import fr.belmerix.gind.eventtype.GJaxbUpdateProcessInstanceEvent;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.processmonitoring.AddExchangeFault;
import fr.belmerix.gind.processmonitoring.AddProcessInstanceFault;
import fr.belmerix.gind.processmonitoring.DeleteExchangesFault;
import fr.belmerix.gind.processmonitoring.DeleteProcessInstanceFault;
import fr.belmerix.gind.processmonitoring.GetExchangeFault;
import fr.belmerix.gind.processmonitoring.GetExchangesMessageFault;
import fr.belmerix.gind.processmonitoring.GetProcessInformationFault;
import fr.belmerix.gind.processmonitoring.GetProcessInstanceFault;
import fr.belmerix.gind.processmonitoring.GetProcessInstancesMessageFault;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.SubscribeOnExchangesOfAllInstancesFault;
import fr.belmerix.gind.processmonitoring.SubscribeOnExchangesOfInstanceFault;
import fr.belmerix.gind.processmonitoring.SubscribeOnProcessInstanceEventServiceFault;
import fr.belmerix.gind.processmonitoring.UpdateExchangeFault;
import fr.belmerix.gind.processmonitoring.UpdateProcessInstanceFault;
import fr.belmerix.gind.processmonitoring.data.GJaxbAddExchange;
import fr.belmerix.gind.processmonitoring.data.GJaxbAddExchangeResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbAddProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbAddProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbDeleteExchanges;
import fr.belmerix.gind.processmonitoring.data.GJaxbDeleteExchangesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbDeleteProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbDeleteProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchange;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchangeResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchanges;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchangesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInformation;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInformationResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstances;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstancesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfAllInstances;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfAllInstancesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnProcessInstanceEventService;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnProcessInstanceEventServiceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchange;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateExchangeResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.ObjectFactory;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.GJaxbRemoveResponse;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.workflow.engine.WorkflowContainer;
import fr.belmerix.gind.wsn.b_2_extension.GJaxbAndmessageContaining;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribe;
import gind.org.oasis_open.docs.wsn.b_2.GJaxbSubscribeResponse;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Web service endpoint for the ProcessMonitoringItf contract. Each instance has its own storage
 * client, collection names, subscriptions and notification thread, but all instances share the
 * static processInfos map. Storage-writing entry points lock on this object: addProcessInstance,
 * updateExchange and addExchange. Reads and the other writes do not.
 */
@BindingType(value = "http://schemas.xmlsoap.org/wsdl/soap/http")
@WebService(portName = "ProcessMonitoringSOAP",
        serviceName = "ProcessMonitoring",
        targetNamespace = "http://www.gind.belmerix.fr/ProcessMonitoring",
        wsdlLocation = "wsdl/ProcessMonitoring.wsdl",
        endpointInterface = "fr.belmerix.gind.processmonitoring.ProcessMonitoringItf")
public class ProcessMonitoringImpl
        implements ProcessMonitoringItf {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessMonitoringImpl.class.getName());

    /**
     * Base collection names. The constructor appends the host and port suffix, so after
     * construction these fields hold the full names that every storage request uses.
     */
    public String processInstancesMonitoringCollection = "ProcessInstancesMonitoring";
    public String processExchangesMonitoringCollection = "ProcessExchangeMonitoring";
    public String processInformationMonitoringCollection = "ProcessInformationMonitoring";

    private ObjectFactory factory = new ObjectFactory();

    private fr.belmerix.gind.storage.ObjectFactory storageFactory = new fr.belmerix.gind.storage.ObjectFactory();
    /**
     * Created in the constructor from the storage address. Every put, query, update and remove in
     * this class goes through this client.
     */
    private Storage storageClient = null;
    private Map<QName, Class<?>> jaxbMapper = new HashMap<>();
    /**
     * Takes consumer subscriptions and sends the events. Each notify method locks this producer's
     * notifier while sending.
     */
    private NotificationManagerImpl producer = null;

    /**
     * Static, so every service instance in the JVM shares it. It is keyed by the service QName of
     * each process. updateExchange and both getProcessInformation methods read process
     * descriptions only from this map and never from the storage collection. Entries therefore
     * last only as long as the JVM, even though addProcessInformation also stores them.
     */
    private static Map<QName, GJaxbProcessInformation> processInfos = Collections.synchronizedMap(new HashMap<>());

    // Links a process instance id with the subscriptions made for it
    private Map<String, SubscriptionIdManager> subscriptionProcessMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Makes the subscriptions this service needs on other producers and on its own producer. The
     * constructor gives it a back reference to this service.
     */
    private ExchangesNotifier exchangesNotifier = null;

    /**
     * Workflow engine address with "Subscriber" appended. It is used only when no workflow
     * container is found in the local registry.
     */
    private String workflowEngineAddress = null;

    /**
     * Id returned by the subscription to allProcessTopic. In this class it is only logged.
     */
    private String subscriptionIdToWFDeployTopic = null;

    // One thread sends the notifications of this service, in the order they are made
    private final Executor runner = Executors.newSingleThreadExecutor();

    /**
     * Builds the storage client, names the collections, links the exchanges notifier and then
     * subscribes to the workflow engine's allProcessTopic. The context must hold "host" and "port"
     * entries. A missing entry makes toString throw a NullPointerException, and a port that is not
     * an integer makes parseInt throw a NumberFormatException. Either way no instance is built.
     */
    public ProcessMonitoringImpl(String storageAddress,
                                 Map<QName, Class<?>> jaxbMapper,
                                 NotificationManagerImpl producer,
                                 String workflowEngineAddress,
                                 ExchangesNotifier exchangesNotifier,
                                 Map<String, Object> context)  throws Exception {
        this.storageClient = StorageClient.createClient(storageAddress);
        this.jaxbMapper = jaxbMapper;
        this.producer = producer;
        String suffixMongoId = RegExpHelper.toRegexFriendlyName(context.get("host").toString().replace(".", "_")) + "_" + Integer.parseInt(context.get("port").toString());

        // Collections are suffixed with host and port of this server
        processInstancesMonitoringCollection = processInstancesMonitoringCollection + "_" + suffixMongoId;
        processExchangesMonitoringCollection = processExchangesMonitoringCollection + "_" + suffixMongoId;
        processInformationMonitoringCollection = processInformationMonitoringCollection + "_" + suffixMongoId;

        this.exchangesNotifier = exchangesNotifier;
        // The notifier gets this service before it makes any of the subscriptions below.
        this.exchangesNotifier.setProcessMonit(this);

        this.workflowEngineAddress = workflowEngineAddress + "Subscriber";

        // Connect to Workflow Engine
        if (LocalRegistry.getInstance().findWS(WorkflowContainer.class) != null) {
            WorkflowContainer localworkflow = (WorkflowContainer) LocalRegistry.getInstance().findWS(WorkflowContainer.class);
            NotificationManagerImpl localworkflownotifier = (NotificationManagerImpl) localworkflow.getImplementation(NotificationManagerImpl.class);
            this.subscriptionIdToWFDeployTopic = this.exchangesNotifier.subscribeOn(localworkflownotifier,
                    new QName("http://www.gind.belmerix.fr/EventType", "allProcessTopic"),
                    null,
                    null);
        } else {
            this.subscriptionIdToWFDeployTopic = this.exchangesNotifier.subscribeOn(this.workflowEngineAddress,
                    new QName("http://www.gind.belmerix.fr/EventType", "allProcessTopic"),
                    null,
                    null);
        }
        LOG.info("Monitoring server is now connected to Workflow engine: " + this.subscriptionIdToWFDeployTopic);
    }

    /**
     * Converts a status through its value() string to the constant of that name, and passes null
     * through unchanged. valueOf throws an IllegalArgumentException when no constant has that
     * name. Callers inside try blocks turn that exception into their fault.
     */
    public static GJaxbProcessStatusType createStatusFrom(GJaxbProcessStatusType processStatus) {
        if (processStatus == null) {
            return null;
        } else {
            return GJaxbProcessStatusType.valueOf(processStatus.value());
        }
    }

    /**
     * Returns the live synchronized map rather than a copy, so changes made by callers affect this
     * service. Iterating the map still needs a lock on it.
     */
    public Map<String, SubscriptionIdManager> getSubscriptionProcessMap() {
        return subscriptionProcessMap;
    }

    /**
     * Gives the notify methods, and callers outside the class, access to the producer and its
     * notifier.
     */
    public NotificationManagerImpl getProducer() {
        return producer;
    }

    /**
     * Registers a process in memory first and then stores it. If the storage call fails, the map
     * entry stays, so in-memory lookups still find the process. Later map keys must equal the
     * processQName carried by exchanges, because updateExchange looks processes up by that value.
     */
    public void addProcessInformation(GJaxbProcessInformation processInformation) throws Exception {
        processInfos.put(processInformation.getServiceInformation().getServiceQName(), processInformation);
        // The storage service takes an XML element. The JSON form of the object therefore goes
        // into a CDATA section inside a jgind:json element, and the document element of the parsed
        // text is sent.
        String document = "<jgind:json xmlns:jgind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                + JSONJAXBContext.getInstance().marshallAnyElement(processInformation) + "]]></jgind:json>";
        Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes()));
        GJaxbPut put = new GJaxbPut();
        put.setCollection(processInformationMonitoringCollection);
        put.setAny(doc.getDocumentElement());
        storageClient.put(put);
    }

    /**
     * Reads only the in-memory map and returns null when the process was never registered.
     */
    public GJaxbProcessInformation getProcessInformation(QName name) {
        return processInfos.get(name);
    }

    // Escapes a value placed inside a quoted string of a JSON query
    private static String escapeJsonValue(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns the stored process instance matching the id passed as parameter.
     *
     * @param parameters
     * @return the process instance response
     * @throws GetProcessInstanceFault
     */
    public GJaxbGetProcessInstanceResponse getProcessInstance(GJaxbGetProcessInstance parameters) throws GetProcessInstanceFault {
        // Looks the instance up by its process instance id and returns a response with no instance
        // info when nothing matches.
        LOG.trace("Executing operation getProcessInstance");
        try {
            GJaxbGetProcessInstanceResponse _return = new GJaxbGetProcessInstanceResponse();

            GJaxbQuery query = new GJaxbQuery();
            query.setCollection(processInstancesMonitoringCollection);
            query.setQuery("{\n" +
                    "   \"instanceInfo.processInstanceId\" : \"" + escapeJsonValue(String.valueOf(parameters.getProcessInstanceId())) + "\" \n" +
                    "}");
            GJaxbQueryResponse queryResponse = storageClient.query(query);
            // If several stored documents share the id, each one overwrites the previous result,
            // so the last match returned by storage wins.
            for (Element result : queryResponse.getAny()) {
                LOG.trace("process monitoring instance info {}", result.getTextContent());
                // The text of each result element is the stored JSON. Only its instanceInfo
                // sub-document is kept. That sub-document is wrapped again under the key
                // "instanceInfo" because the unmarshaller expects the root element name as the
                // single key.
                org.bson.Document doc = org.bson.Document.parse(result.getTextContent());
                GJaxbInstanceInfo instanceInfo = (GJaxbInstanceInfo) JSONJAXBContext.getInstance()
                        .unmarshall("{ \"instanceInfo\" : " + ((org.bson.Document) doc.get("instanceInfo")).toJson() +
                                " }", GJaxbInstanceInfo.class);
                // Older documents may lack the id field inside instanceInfo, so the storage _id
                // fills it in. updateProcessInstance and deleteProcessInstance need that id.
                fillMissingStorageId(instanceInfo, doc);
                _return.setInstanceInfo(instanceInfo);
            }
            return _return;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);
            throw new GetProcessInstanceFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * Copies the storage _id as a 24-character hex string, but only when the instance has no id
     * yet and _id is an ObjectId. An id already present in the stored JSON is kept.
     */
    private static void fillMissingStorageId(GJaxbInstanceInfo instanceInfo, org.bson.Document doc) {
        if (instanceInfo != null && instanceInfo.getId() == null && doc.get("_id") instanceof ObjectId) {
            instanceInfo.setId(doc.getObjectId("_id").toHexString());
        }
    }

    /**
     * Lists all stored instances of the given process.
     *
     * @param parameters
     * @return the process instances response
     * @throws GetProcessInstancesMessageFault
     */
    public GJaxbGetProcessInstancesResponse getProcessInstances(GJaxbGetProcessInstances parameters) throws GetProcessInstancesMessageFault {
        // Returns every stored instance whose processQName field equals the text form of the
        // requested QName. QName.toString gives "{namespace}local", or just the local part when
        // there is no namespace, so the stored value must match that form exactly. When nothing
        // matches, the list is empty.
        LOG.trace("Executing operation listAllInstances");
        try {

            GJaxbGetProcessInstancesResponse _return = new GJaxbGetProcessInstancesResponse();
            GJaxbQuery query = new GJaxbQuery();
            query.setCollection(processInstancesMonitoringCollection);
            query.setQuery("{\n" +
                    "   \"instanceInfo.processQName\" : \"" + escapeJsonValue(String.valueOf(parameters.getProcessQName())) + "\" \n" +
                    "}");
            GJaxbQueryResponse queryResponse = storageClient.query(query);
            for (Element result : queryResponse.getAny()) {
                org.bson.Document doc = org.bson.Document.parse(result.getTextContent());
                GJaxbInstanceInfo instanceInfo = (GJaxbInstanceInfo) JSONJAXBContext.getInstance()
                        .unmarshall("{ \"instanceInfo\" : " + ((org.bson.Document) doc.get("instanceInfo")).toJson() +
                                " }", GJaxbInstanceInfo.class);
                fillMissingStorageId(instanceInfo, doc);
                _return.getInstanceInfo().add(instanceInfo);
            }
            // The requested QName is echoed back even when no instance matched.
            _return.setProcessQName(parameters.getProcessQName());
            return _return;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);
            throw new GetProcessInstancesMessageFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * Returns exchanges passed for a given process instance
     *
     * @param parameters
     * @return the exchanges response
     * @throws GetExchangesMessageFault
     */
    public GJaxbGetExchangesResponse getExchanges(GJaxbGetExchanges parameters) throws GetExchangesMessageFault {
        // Collects every stored exchange of one process instance. No storage id is filled in here.
        // Ids come from the exchange JSON, which addExchange writes again after setting the id,
        // and deleteProcessInstance relies on those ids to remove exchanges.
        LOG.trace("Executing operation getCommunication");
        try {
            GJaxbGetExchangesResponse _return = new GJaxbGetExchangesResponse();
            GJaxbQuery query = new GJaxbQuery();
            query.setCollection(processExchangesMonitoringCollection);
            query.setQuery("{\n" +
                    "   \"exchange.processInstanceId\" : \"" + escapeJsonValue(String.valueOf(parameters.getProcessInstanceId())) + "\" \n" +
                    "}");
            GJaxbQueryResponse response = storageClient.query(query);
            for (Element result : response.getAny()) {
                org.bson.Document doc = org.bson.Document.parse(result.getTextContent());
                GJaxbExchange exchange = (GJaxbExchange) JSONJAXBContext.getInstance()
                        .unmarshall("{ \"exchange\" : " + ((org.bson.Document) doc.get("exchange")).toJson() + "}", GJaxbExchange.class);
                _return.getExchange().add(exchange);

            }
            return _return;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);
            throw new GetExchangesMessageFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * Makes two subscriptions. The exchanges notifier subscribes to this service's own
     * updateExchangeTopic, filtered on the instance id. The consumer subscribes to the instance
     * progression topic. Both ids are recorded under the process instance id, and a later call for
     * the same id replaces the earlier entry.
     */
    @WebResult(name = "subscribeOnExchangesOfInstanceResponse", targetNamespace = "http://www.gind.belmerix.fr/ProcessMonitoring", partName = "parameters")
    @WebMethod(action = "http://www.gind.belmerix.fr/ProcessMonitoring/subscribeOnExchangesOfInstance")
    public GJaxbSubscribeOnExchangesOfInstanceResponse subscribeOnExchangesOfInstance(@WebParam(
            partName = "parameters", name = "subscribeOnExchangesOfInstance", targetNamespace = "http://www.gind.belmerix.fr/ProcessMonitoring") GJaxbSubscribeOnExchangesOfInstance parameters) throws SubscribeOnExchangesOfInstanceFault {
        LOG.trace("Executing operation subscribeOnExchangesOfProcess");
        try {
            GJaxbAndmessageContaining andMsg4Doc = new GJaxbAndmessageContaining();
            if (parameters.getProcessInstanceId() != null) {
                // The filter is a text fragment the message must contain. It is added only when an
                // instance id is given. The id is inserted as is, without escaping. With no id,
                // the notifier's subscription receives exchange updates of every instance.
                andMsg4Doc.getMessage().add("\"processInstanceId\" : \"" + parameters.getProcessInstanceId() + "\"");
            }
            String subscriptionIdToDocumentTopic = this.exchangesNotifier.subscribeOn(this.producer.getAddress(),
                    new QName("http://www.gind.belmerix.fr/EventType", "updateExchangeTopic"),
                    andMsg4Doc,
                    null);

            // Notifications relatifs à l'avancement du processus
            GJaxbAndmessageContaining andMsg4Monit = new GJaxbAndmessageContaining();

            // The consumer subscription gets an empty filter, so on this topic it is not
            // restricted to the instance.
            GJaxbSubscribe subscribeRequest = WSNHelper.getInstance().createSubscription(parameters.getConsumerAddress(),
                    new QName("http://www.gind.belmerix.fr/EventType", "monitoringProcessInstanceProgressionTopic"),
                    andMsg4Monit,
                    null);
            GJaxbSubscribeResponse response = this.producer.subscribe(subscribeRequest);

            SubscriptionIdManager subscriptionIds = new SubscriptionIdManager();
            subscriptionIds.setSubscriptionIdToDocumentTopic(subscriptionIdToDocumentTopic);
            // The address in the subscription reference is used as the subscription id.
            subscriptionIds.setSubscriptionIdToMonitoringTopic(response.getSubscriptionReference().getAddress().getValue());
            // A null instance id is allowed here, because a synchronized map over a HashMap
            // accepts a null key.
            subscriptionProcessMap.put(parameters.getProcessInstanceId(), subscriptionIds);

            return new GJaxbSubscribeOnExchangesOfInstanceResponse();
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);
            throw new SubscribeOnExchangesOfInstanceFault(ex.getMessage(), null, ex);
        }
    }


    /**
     * Subscribe on all exchange for all instances
     *
     * @param parameters
     * @return
     * @throws SubscribeOnExchangesOfAllInstancesFault
     */
    public GJaxbSubscribeOnExchangesOfAllInstancesResponse subscribeOnExchangesOfAllInstances(GJaxbSubscribeOnExchangesOfAllInstances parameters) throws SubscribeOnExchangesOfAllInstancesFault {
        // Same two subscriptions as the per-instance variant, but both without any filter. The
        // consumer goes to the topic for all instances' progression.
        LOG.trace("Executing operation subscribeOnExchangesOfProcess");
        try {
            String subscriptionIdToDocumentTopic = this.exchangesNotifier.subscribeOn(this.producer.getAddress(),
                    new QName("http://www.gind.belmerix.fr/EventType", "updateExchangeTopic"),
                    null,
                    null);

            GJaxbSubscribe subscribeRequest = WSNHelper.getInstance().createSubscription(parameters.getConsumerAddress(),
                    new QName("http://www.gind.belmerix.fr/EventType", "monitoringAllProcessInstancesProgressionTopic"),
                    null,
                    null);

            GJaxbSubscribeResponse response = this.producer.subscribe(subscribeRequest);

            SubscriptionIdManager subscriptionIds = new SubscriptionIdManager();
            subscriptionIds.setSubscriptionIdToDocumentTopic(subscriptionIdToDocumentTopic);
            subscriptionIds.setSubscriptionIdToMonitoringTopic(response.getSubscriptionReference().getAddress().getValue());

            return new GJaxbSubscribeOnExchangesOfAllInstancesResponse();
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);
            throw new SubscribeOnExchangesOfAllInstancesFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * Updates the stored process instance and notifies the subscribers.
     *
     * @param parameters
     * @return
     * @throws UpdateProcessInstanceFault
     */
    public GJaxbUpdateProcessInstanceResponse updateProcessInstance(GJaxbUpdateProcessInstance parameters) throws UpdateProcessInstanceFault {
        // Replaces the stored instance document with the serialized instanceInfo, matched by its
        // storage id. The id must already be set: addProcessInstance sets it from the put
        // response, and getProcessInstance fills it from _id. The response carries the process
        // instance id, not the storage id.
        GJaxbUpdateProcessInstanceResponse response = new GJaxbUpdateProcessInstanceResponse();
        try {
            String document = "<jgind:json xmlns:jgind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                    + JSONJAXBContext.getInstance().marshallAnyElement(parameters.getInstanceInfo()) + "]]></jgind:json>";
            Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes()));
            LOG.trace("update process instance process monit impl {}",document);
            GJaxbUpdate update = new GJaxbUpdate();
            update.setCollection(processInstancesMonitoringCollection);
            update.setId(parameters.getInstanceInfo().getId());
            update.setAny(doc.getDocumentElement());
            // This check runs only when the JVM has assertions enabled. Otherwise a null id goes
            // on to the storage call.
            assert (update.getId() != null);
            this.storageClient.update(update);
            response.setInstanceId(parameters.getInstanceInfo().getProcessInstanceId());

            // The notification is queued only after the storage update returned, so a failed
            // update sends nothing.
            notifyOnUpdateProcessInstanceExchange(parameters.getInstanceInfo(),
                    parameters.getInstanceInfo().getCollaborationName(),
                    parameters.getInstanceInfo().getKnowledgeSpaceName());
            return response;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);

            throw new UpdateProcessInstanceFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * Stores a new instance and then writes it again, so that the saved JSON contains the storage
     * id that queries read back. The second write goes through updateProcessInstance, which queues
     * an update notification before this method queues the add notification. Because one thread
     * sends them in order, subscribers to allProcessInstanceTopic get the update event before the
     * add event.
     */
    public synchronized GJaxbAddProcessInstanceResponse addProcessInstance(GJaxbAddProcessInstance parameters) throws AddProcessInstanceFault {
        GJaxbAddProcessInstanceResponse response = new GJaxbAddProcessInstanceResponse();
        try {
            GJaxbInstanceInfo instanceInfo = parameters.getInstanceInfo();
            String document = "<jgind:json xmlns:jgind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                    + JSONJAXBContext.getInstance().marshallAnyElement(instanceInfo) + "]]></jgind:json>";
            Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes()));
            GJaxbPut put = new GJaxbPut();
            put.setCollection(processInstancesMonitoringCollection);
            put.setAny(doc.getDocumentElement());
            GJaxbPutResponse resp = this.storageClient.put(put);
            // The storage-generated id becomes the instance id, which later updates and removals
            // use.
            instanceInfo.setId(resp.getId());

            // Store again so that the stored document carries its storage id
            GJaxbUpdateProcessInstance up = new GJaxbUpdateProcessInstance();
            up.setInstanceInfo(instanceInfo);
            updateProcessInstance(up);

            response.setProcessInstanceId(instanceInfo.getProcessInstanceId());

            notifyOnAddProcessInstanceExchange(instanceInfo, instanceInfo.getCollaborationName(), instanceInfo.getKnowledgeSpaceName());
            return response;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);

            throw new AddProcessInstanceFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * Answers from the in-memory map only. An unknown process gives a response with null process
     * information rather than a fault.
     */
    public GJaxbGetProcessInformationResponse getProcessInformation(GJaxbGetProcessInformation parameters) throws GetProcessInformationFault {
        GJaxbGetProcessInformationResponse response = new GJaxbGetProcessInformationResponse();
        response.setProcessInformation(processInfos.get(parameters.getProcessQName()));
        return response;
    }

    /**
     * Stores the received exchange, then updates the progression, history and
     * status of the process instance it belongs to and notifies the subscribers.
     *
     * @param parameters
     * @return
     * @throws UpdateExchangeFault
     */
    public synchronized GJaxbUpdateExchangeResponse updateExchange(GJaxbUpdateExchange parameters) throws  UpdateExchangeFault {
        // Runs while holding this object's lock. The nested addExchange call takes the same lock
        // again without blocking, because Java monitors are reentrant.
        GJaxbUpdateExchangeResponse response = new GJaxbUpdateExchangeResponse();
        try {
            // With createIfNotExist set, the exchange is looked up by its exchangeId. A found
            // exchange is overwritten under its existing storage id. Otherwise it is created
            // through addExchange.
            if (parameters.isCreateIfNotExist()) {
                GJaxbGetExchange get = new GJaxbGetExchange();
                get.setExchangeId(parameters.getExchange().getExchangeId());
                GJaxbGetExchangeResponse getResponse = this.getExchange(get);
                if (getResponse.getExchange() != null) {
                    GJaxbUpdate update = new GJaxbUpdate();
                    update.setCollection(processExchangesMonitoringCollection);
                    update.setId(getResponse.getExchange().getId());
                    // The incoming exchange takes the stored id, so that the written JSON and the
                    // later notification carry it.
                    parameters.getExchange().setId(getResponse.getExchange().getId());
                    String document = "<jgind:json xmlns:jgind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                            + JSONJAXBContext.getInstance().marshallAnyElement(parameters.getExchange()) + "]]></jgind:json>";
                    Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes()));
                    update.setAny(doc.getDocumentElement());
                    assert (update.getId() != null);
                    this.storageClient.update(update);
                } else {
                    GJaxbAddExchange request = new GJaxbAddExchange();
                    request.setExchange(parameters.getExchange());
                    // addExchange stores the exchange and then calls back here with
                    // createIfNotExist false. That nested call already updates the instance and
                    // notifies.
                    this.addExchange(request);
                    response.setExchangeId(parameters.getExchange().getExchangeId());
                    return response;
                }
            } else {
                // Without createIfNotExist, the exchange must already carry its storage id, as
                // addExchange sets it before calling here.
                GJaxbUpdate update = new GJaxbUpdate();
                update.setCollection(processExchangesMonitoringCollection);
                update.setId(parameters.getExchange().getId());
                String document = "<jgind:json xmlns:jgind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                        + JSONJAXBContext.getInstance().marshallAnyElement(parameters.getExchange()) + "]]></jgind:json>";
                Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes()));
                update.setAny(doc.getDocumentElement());
                assert (update.getId() != null);
                this.storageClient.update(update);
            }

            GJaxbGetProcessInstance requestInst = new GJaxbGetProcessInstance();
            requestInst.setProcessInstanceId(parameters.getExchange().getProcessInstanceId());

            // The instance may not exist
            GJaxbInstanceInfo instanceInfo = this.getProcessInstance(requestInst).getInstanceInfo();
            if (instanceInfo != null) {
                // First exchange of the instance: initialize its progression and its history with all tasks of the process
                if (instanceInfo.getMonitoringInstanceProgression() == null) {
                    // The process must have been registered through addProcessInformation under
                    // the exchange's processQName. Otherwise processInfo is null, and the call
                    // ends in an UpdateExchangeFault after the exchange was already written.
                    GJaxbProcessInformation processInfo = this.getProcessInformation(parameters.getExchange().getProcessQName());
                    GJaxbMonitoringInstanceProgression progress = new GJaxbMonitoringInstanceProgression();
                    progress.setServiceInformation(new GJaxbServiceInformation());
                    progress.getServiceInformation().setServiceQName(processInfo.getServiceInformation().getServiceQName());
                    progress.getServiceInformation().setEndpointAddress(processInfo.getServiceInformation().getEndpointAddress());
                    progress.setProcessInstanceId(parameters.getExchange().getProcessInstanceId());
                    progress.setCurrentStep(0);
                    // Total steps include the tasks of embedded processes. For example, three
                    // tasks, one of which embeds a process of two tasks, give 3 + 2 = 5.
                    progress.setTotalSteps(calculateNumberOfStep(processInfo));
                    instanceInfo.setMonitoringInstanceProgression(progress);
                    instanceInfo.setHistory(new GJaxbInstanceInfo.History());
                    instanceInfo.getHistory().setTasksOrdering(new GJaxbTasksOrdering());
                    // The progress is computed from the history, which starts with a copy of the process tasks
                    GJaxbProcessInformation copyProcessInfo = copyProcessInformation(processInfo);
                    instanceInfo.getHistory().getTaskInformation().addAll(copyProcessInfo.getTaskInformation());
                }
                // Update the status of the task the received exchange belongs to
                GJaxbTaskInformation taskInfo = detectCurrentTaskFromMessage(instanceInfo.getHistory().getTaskInformation(), parameters.getExchange());
                if (taskInfo != null) {
                    // Only tasks with no status yet, or NOT_REALIZED, change. DONE and ERROR are
                    // final, so a repeated exchange for a finished task adds no second entry to
                    // the task ordering.
                    if (taskInfo.getTaskStatus() == null || GJaxbTaskStatusType.NOT_REALIZED.equals(taskInfo.getTaskStatus())) {
                        // For IN_ONLY, the presence of an in message marks the task DONE and
                        // appends it to the ordering. Patterns other than IN_ONLY and IN_OUT leave
                        // the task as it is.
                        if (parameters.getExchange().getPattern().equals(GJaxbPatternType.IN_ONLY)) {
                            if (parameters.getExchange().getIn() != null) {
                                taskInfo.setTaskStatus(GJaxbTaskStatusType.DONE);
                                instanceInfo.getHistory().getTasksOrdering().getTask().add(createTask(taskInfo));
                            } else {
                                taskInfo.setTaskStatus(GJaxbTaskStatusType.NOT_REALIZED);
                            }
                        } else if (parameters.getExchange().getPattern().equals(GJaxbPatternType.IN_OUT)) {
                            if (parameters.getExchange().getOut() != null) {
                                taskInfo.setTaskStatus(GJaxbTaskStatusType.DONE);
                                instanceInfo.getHistory().getTasksOrdering().getTask().add(createTask(taskInfo));
                            } else if (parameters.getExchange().getFault() != null) {
                                taskInfo.setTaskStatus(GJaxbTaskStatusType.ERROR);
                                instanceInfo.getHistory().getTasksOrdering().getTask().add(createTask(taskInfo));
                            } else {
                                taskInfo.setTaskStatus(GJaxbTaskStatusType.NOT_REALIZED);
                            }
                        }
                    }
                }
                instanceInfo.getMonitoringInstanceProgression().setLastExchange(new GJaxbMonitoringInstanceProgression.LastExchange());
                instanceInfo.getMonitoringInstanceProgression().getLastExchange().setExchange(parameters.getExchange());
                // The progression points at the same TasksOrdering object as the history, so both
                // show the same list.
                instanceInfo.getMonitoringInstanceProgression().setTasksOrdering(instanceInfo.getHistory().getTasksOrdering());
                // Recounted from the history on every exchange rather than incremented, so the
                // count stays correct when an exchange does not change any task.
                instanceInfo.getMonitoringInstanceProgression().setCurrentStep(calculateCurrentStep(instanceInfo.getHistory().getTaskInformation()));
                // The exchange's process status overwrites both the progression status and the
                // instance status. An exchange with no status therefore clears both.
                instanceInfo.getMonitoringInstanceProgression().setProcessStatus(createStatusFrom(parameters.getExchange().getProcessStatus()));
                // The instance status follows the process status reported by the exchange
                instanceInfo.setStatus(createStatusFrom(parameters.getExchange().getProcessStatus()));

                // Compute time elapsed
                if (instanceInfo.getStatus() != null && (instanceInfo.getStatus().equals(GJaxbProcessStatusType.ENDED) || instanceInfo.getStatus().equals(GJaxbProcessStatusType.CRASHED))) {
                    if (!instanceInfo.isSetEndAt()) {
                        instanceInfo.setEndAt(XMLGregorianCalendarHelper.getInstance().getNewCalendar(instanceInfo.getCollaborationName(), instanceInfo.getKnowledgeSpaceName()));
                    }
                    instanceInfo.setTime(instanceInfo.getEndAt().toGregorianCalendar().getTimeInMillis() - instanceInfo.getStartAt().toGregorianCalendar().getTimeInMillis());
                }

                GJaxbUpdateProcessInstance updateProcInstRequest = new GJaxbUpdateProcessInstance();
                updateProcInstRequest.setInstanceInfo(instanceInfo);
                // Saving the instance queues its update notification. The exchange notification is
                // queued right after it, so subscribers see the instance change first.
                updateProcessInstance(updateProcInstRequest);

                notifyOnUpdateExchange(parameters.getExchange());
            }
            response.setExchangeId(parameters.getExchange().getExchangeId());
            return response;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);
            throw new UpdateExchangeFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * @param parameters
     * @return
     * @throws fr.belmerix.gind.processmonitoring.GetExchangeFault
     */
    public GJaxbGetExchangeResponse getExchange(GJaxbGetExchange parameters) throws GetExchangeFault {
        // Looks an exchange up by its exchangeId. The last match wins, and the exchange is null
        // when nothing matches. A null id is searched as the text "null".
        LOG.trace("Executing operation getExchange");
        try {
            GJaxbGetExchangeResponse _return = new GJaxbGetExchangeResponse();
            GJaxbQuery query = new GJaxbQuery();
            query.setCollection(processExchangesMonitoringCollection);
            query.setQuery("{\n" +
                    "   \"exchange.exchangeId\" : \"" + escapeJsonValue(String.valueOf(parameters.getExchangeId())) + "\" \n" +
                    "}");
            GJaxbQueryResponse queryResponse = storageClient.query(query);
            for (Element result : queryResponse.getAny()) {
                org.bson.Document doc = org.bson.Document.parse(result.getTextContent());
                GJaxbExchange exchange = (GJaxbExchange) JSONJAXBContext.getInstance()
                        .unmarshall("{ \"exchange\" : " + ((org.bson.Document) doc.get("exchange")).toJson() + " }", GJaxbExchange.class);
                _return.setExchange(exchange);
            }
            return _return;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);

            throw new GetExchangeFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * @param parameters
     * @return
     * @throws fr.belmerix.gind.processmonitoring.AddExchangeFault
     */
    public synchronized GJaxbAddExchangeResponse addExchange(GJaxbAddExchange parameters) throws AddExchangeFault {
        // Puts the exchange, copies the storage id into it and then hands it to updateExchange
        // with createIfNotExist false. That writes the exchange again with its id inside and runs
        // the progress update and notifications. Any failure of the nested call reaches the caller
        // as an AddExchangeFault.
        GJaxbAddExchangeResponse response = new GJaxbAddExchangeResponse();
        try {
            GJaxbExchange exchange = parameters.getExchange();
            String document = "<jgind:json xmlns:jgind=\"http://www.gind.belmerix.fr/json\"><![CDATA["
                    + JSONJAXBContext.getInstance().marshallAnyElement(exchange) + "]]></jgind:json>";
            Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes()));
            GJaxbPut put = new GJaxbPut();
            put.setCollection(processExchangesMonitoringCollection);
            put.setAny(doc.getDocumentElement());
            GJaxbPutResponse resp = this.storageClient.put(put);
            exchange.setId(resp.getId());
            GJaxbUpdateExchange up = new GJaxbUpdateExchange();
            up.setExchange(exchange);
            up.setCreateIfNotExist(false);
            this.updateExchange(up);
            response.setExchangeId(exchange.getExchangeId());

            return response;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);
            throw new AddExchangeFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * @param tasks
     * @param exchange
     * @return
     * @throws Exception
     */
    private GJaxbTaskInformation detectCurrentTaskFromMessage(List<GJaxbTaskInformation> tasks, GJaxbExchange exchange) throws Exception {
        // Matches on the task id or on its base id, because of subprocess specialization task ids
        if (exchange.getTaskId() != null) {
            // The first task in list order that matches either the full trimmed id or the base id
            // is returned. For example, the exchange task id "T1//spec//A" matches a task "T1",
            // and also a task "T1//spec//B", because both base ids are "T1".
            String exchangeBaseId = baseTaskId(exchange.getTaskId().trim());
            for (GJaxbTaskInformation currentActivity : tasks) {
                String activityId = currentActivity.getTaskId() != null ? currentActivity.getTaskId().trim() : null;
                if (activityId != null
                        && (activityId.equals(exchange.getTaskId().trim())
                        || baseTaskId(activityId).equals(exchangeBaseId))) {
                    return currentActivity;
                }
            }
        }
        return null;
    }

    // Strips the subprocess specialization part (from "//spec//") of a task id
    private static String baseTaskId(String taskId) {
        // For example, "T1//spec//A" gives "T1", and an id without the separator is returned
        // unchanged.
        if (taskId == null) {
            return null;
        }
        int specializationSeparator = taskId.indexOf("//spec//");
        return specializationSeparator >= 0 ? taskId.substring(0, specializationSeparator) : taskId;
    }

    /**
     * Helper to construct a task to add to tasks ordering in process instance
     *
     * @param taskInfo
     * @return
     */
    private GJaxbTasksOrdering.Task createTask(GJaxbTaskInformation taskInfo) {
        // Records the task's status at this moment. A later status change does not alter entries
        // already in the ordering.
        GJaxbTasksOrdering.Task t = new GJaxbTasksOrdering.Task();
        t.setTaskId(taskInfo.getTaskId());
        t.setTaskName(taskInfo.getTaskName());
        t.setStatus(taskInfo.getTaskStatus());
        return t;
    }

    /**
     * Counts the realized tasks, including those of embedded processes
     *
     * @param tasks
     */
    private int calculateCurrentStep(List<GJaxbTaskInformation> tasks) {
        // Tasks marked DONE or ERROR count, while tasks with no status or NOT_REALIZED do not, and
        // tasks of embedded processes are added recursively. For example, with top-level tasks
        // DONE, NOT_REALIZED and ERROR, where the second embeds one DONE task, the count is 1 + (0
        // + 1) + 1 = 3.
        int res = 0;
        for (GJaxbTaskInformation task : tasks) {
            if (task.getTaskStatus() != null && !GJaxbTaskStatusType.NOT_REALIZED.equals(task.getTaskStatus())) {
                res++;
            }
            if (task.getProcessInformation() != null) {
                res += calculateCurrentStep(task.getProcessInformation().getTaskInformation());
            }
        }
        return res;
    }

    /**
     * Global Number of step of process should be realized to end, this method is
     * recursive and count each possible process embedded in other process
     *
     * @param jobInfo
     * @return
     */
    private int calculateNumberOfStep(GJaxbProcessInformation jobInfo) {
        // Counts each process's own tasks and recurses into every embedded process, with no limit
        // on depth.
        int res = jobInfo.getTaskInformation().size();
        for (GJaxbTaskInformation activity : jobInfo.getTaskInformation()) {
            if (activity.getProcessInformation() != null) {
                res += this.calculateNumberOfStep(activity.getProcessInformation());
            }
        }
        return res;
    }

    // Deep copy of a process information through JSON
    private GJaxbProcessInformation copyProcessInformation(GJaxbProcessInformation p) throws Exception {
        // A JSON round trip builds a separate object graph, so changing the copy leaves the
        // original untouched.
        String json = JSONJAXBContext.getInstance().marshallAnyElement(p);
        return (GJaxbProcessInformation) JSONJAXBContext.getInstance()
                .unmarshall(json, GJaxbProcessInformation.class);
    }

    /**
     * Every notify method hands the send to the service's single notification thread, so it runs
     * off the caller's thread, and locking the notifier keeps it apart from the other senders.
     */
    private void notifyOnUpdateExchange(GJaxbExchange exchange) {
        runner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sending is locked on the notifier object, so this send never overlaps other
                    // code that locks the same notifier.
                    synchronized (getProducer().getNotifier()) {
                        GJaxbUpdateExchangeEvent notif = new GJaxbUpdateExchangeEvent();
                        notif.setExchange(exchange);
                        getProducer().getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "updateExchangeTopic"), null, false);
                    }
                } catch (Exception e) {
                    // Failures are only logged as warnings. The SOAP call that queued the send may
                    // already have returned its response.
                    LOG.warn(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Sends the same event object twice, on addProcessInstanceTopic and then on
     * allProcessInstanceTopic, under a single lock, so no other locked send can come between the
     * two.
     */
    private void notifyOnAddProcessInstanceExchange(GJaxbInstanceInfo instanceInfo, String collaborationName, String knowledgeSpaceName) {
        runner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getProducer().getNotifier()) {
                        GJaxbAddProcessInstanceEvent notif = new GJaxbAddProcessInstanceEvent();
                        notif.setInstanceInfo(instanceInfo);
                        notif.setCollaborationName(collaborationName);
                        notif.setKnowledgeSpaceName(knowledgeSpaceName);
                        getProducer().getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "addProcessInstanceTopic"), null, false);
                        getProducer().getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allProcessInstanceTopic"), null, false);
                    }
                } catch (Exception e) {
                    LOG.warn(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Same two-topic pattern as for additions, using updateProcessInstanceTopic and
     * allProcessInstanceTopic.
     */
    private void notifyOnUpdateProcessInstanceExchange(GJaxbInstanceInfo instanceInfo, String collaborationName, String knowledgeSpaceName) {
        runner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getProducer().getNotifier()) {
                        GJaxbUpdateProcessInstanceEvent notif = new GJaxbUpdateProcessInstanceEvent();
                        notif.setInstanceInfo(instanceInfo);
                        notif.setCollaborationName(collaborationName);
                        notif.setKnowledgeSpaceName(knowledgeSpaceName);
                        getProducer().getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "updateProcessInstanceTopic"), null, false);
                        getProducer().getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allProcessInstanceTopic"), null, false);
                    }
                } catch (Exception e) {
                    LOG.warn(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Same two-topic pattern, using deleteProcessInstanceTopic and allProcessInstanceTopic. Only
     * deleteProcessInstance calls it.
     */
    private void notifyOnDeleteProcessInstanceExchange(GJaxbInstanceInfo instanceInfo, String collaborationName, String knowledgeSpaceName) {
        runner.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (getProducer().getNotifier()) {
                        GJaxbDeleteProcessInstanceEvent notif = new GJaxbDeleteProcessInstanceEvent();
                        notif.setInstanceInfo(instanceInfo);
                        notif.setCollaborationName(collaborationName);
                        notif.setKnowledgeSpaceName(knowledgeSpaceName);
                        getProducer().getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "deleteProcessInstanceTopic"), null, false);
                        getProducer().getNotifier().sendNotificationOnTopic(notif, new QName("http://www.gind.belmerix.fr/EventType", "allProcessInstanceTopic"), null, false);
                    }
                } catch (Exception e) {
                    LOG.warn(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * @param parameters
     * @return returns fr.belmerix.gind.processmonitoring.data.GJaxbDeleteProcessInstanceResponse
     * @throws fr.belmerix.gind.processmonitoring.DeleteProcessInstanceFault
     */
    public GJaxbDeleteProcessInstanceResponse deleteProcessInstance(GJaxbDeleteProcessInstance parameters) throws DeleteProcessInstanceFault {
        // Order: find the instance, remove it by storage id, remove its exchanges, then build the
        // response from the removed document. If the id is unknown, getInstanceInfo returns null
        // and the call fails with a DeleteProcessInstanceFault before anything is removed. If
        // removing the exchanges fails, the instance is already gone.
        GJaxbDeleteProcessInstanceResponse response = new GJaxbDeleteProcessInstanceResponse();
        try {
            GJaxbGetProcessInstance getInst = new GJaxbGetProcessInstance();
            getInst.setProcessInstanceId(parameters.getProcessInstanceId());
            GJaxbGetProcessInstanceResponse getInstResp = this.getProcessInstance(getInst);

            //Remove instance now
            GJaxbRemove remove = new GJaxbRemove();
            remove.setCollection(processInstancesMonitoringCollection);
            remove.setId(getInstResp.getInstanceInfo().getId());
            GJaxbRemoveResponse resp = this.storageClient.remove(remove);

            //Need to remove attached exchanges

            GJaxbGetExchanges exchanges = new GJaxbGetExchanges();
            exchanges.setProcessInstanceId(parameters.getProcessInstanceId());

            GJaxbGetExchangesResponse exchangesResp = this.getExchanges(exchanges);
            GJaxbDeleteExchanges delExchanges = new GJaxbDeleteExchanges();
            // Storage ids are collected here, not exchangeIds, because removal works by storage
            // id.
            exchangesResp.getExchange().forEach(ex -> delExchanges.getExchangeId().add(ex.getId()));

            deleteExchanges(delExchanges);

            // The remove response carries the removed document, so the response and the delete
            // event show the instance as it was last stored.
            Element result = resp.getAny();
            org.bson.Document doc = org.bson.Document.parse(result.getTextContent());
            GJaxbInstanceInfo instanceInfo = (GJaxbInstanceInfo) JSONJAXBContext.getInstance()
                    .unmarshall("{ \"instanceInfo\" : " + ((org.bson.Document) doc.get("instanceInfo")).toJson() + " }", GJaxbInstanceInfo.class);
            response.setInstanceInfo(instanceInfo);

            notifyOnDeleteProcessInstanceExchange(instanceInfo, instanceInfo.getCollaborationName(), instanceInfo.getKnowledgeSpaceName());
            return response;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);
            throw new DeleteProcessInstanceFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * @param parameters
     * @return returns fr.belmerix.gind.processmonitoring.data.GJaxbDeleteExchangesResponse
     * @throws fr.belmerix.gind.processmonitoring.DeleteExchangesFault
     */
    public GJaxbDeleteExchangesResponse deleteExchanges(GJaxbDeleteExchanges parameters) throws DeleteExchangesFault {
        // One remove request is reused, with its id reset on each pass. Ids that remove nothing
        // give no result element and are skipped, so the response lists only the exchanges
        // actually removed. A failure partway leaves the earlier removals in place.
        GJaxbDeleteExchangesResponse response = new GJaxbDeleteExchangesResponse();
        try {
            GJaxbRemove remove = new GJaxbRemove();
            remove.setCollection(processExchangesMonitoringCollection);
            for (String exchangeId : parameters.getExchangeId()) {
                remove.setId(exchangeId);
                GJaxbRemoveResponse resp = this.storageClient.remove(remove);
                Element result = resp.getAny();
                if (result != null) {
                    org.bson.Document doc = org.bson.Document.parse(result.getTextContent());
                    GJaxbExchange exchange = (GJaxbExchange) JSONJAXBContext.getInstance()
                            .unmarshall("{ \"exchange\" : " + ((org.bson.Document) doc.get("exchange")).toJson() + " }", GJaxbExchange.class);

                    response.getExchange().add(exchange);
                }
            }
            return response;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);
            throw new DeleteExchangesFault(ex.getMessage(), null, ex);
        }
    }

    /**
     * subscribe on the creation and update of process instances.
     *
     * @param parameters
     * @return returns fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnProcessInstanceEventServiceResponse
     * @throws SubscribeOnProcessInstanceEventServiceFault
     */
    public GJaxbSubscribeOnProcessInstanceEventServiceResponse subscribeOnProcessInstanceEventService(GJaxbSubscribeOnProcessInstanceEventService parameters) throws SubscribeOnProcessInstanceEventServiceFault {
        // Subscribes the consumer to allProcessInstanceTopic with an empty filter, so it receives
        // add, update and delete events of every instance. The collaboration and knowledge space
        // names are only echoed back and are not used for filtering.
        LOG.trace("Executing operation subscribeOnProcessInstanceEventService");
        try {
            GJaxbAndmessageContaining andMsg4Monit = new GJaxbAndmessageContaining();

            GJaxbSubscribe subscribeRequest = WSNHelper.getInstance().createSubscription(parameters.getConsumerAddress(),
                    new QName("http://www.gind.belmerix.fr/EventType", "allProcessInstanceTopic"),
                    andMsg4Monit,
                    null);
            GJaxbSubscribeResponse response = this.producer.subscribe(subscribeRequest);

            GJaxbSubscribeOnProcessInstanceEventServiceResponse _return = new GJaxbSubscribeOnProcessInstanceEventServiceResponse();
            // The subscription reference address is returned as the subscription id, the same way
            // the other subscribe methods record it.
            _return.setSubscriptionId(response.getSubscriptionReference().getAddress().getValue());
            _return.setCollaborationName(parameters.getCollaborationName());
            _return.setKnowledgeSpaceName(parameters.getKnowledgeSpaceName());

            return _return;
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), null, ex);

            throw new SubscribeOnProcessInstanceEventServiceFault(ex.getMessage(), null, ex);
        }
    }
}
