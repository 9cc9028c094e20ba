/*
 * Wires the process monitoring server when the service framework calls onInit: it checks the
 * required context keys, creates a notification producer for the monitoring topics, and registers
 * three endpoints named from ProcessMonitoring. The exchanges notifier and the producer are both
 * handed to ProcessMonitoringImpl, and getNotificationManager returns the producer, which is null
 * before onInit.
 */
package fr.belmerix.gind.monitoring.server;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.event.producer.NotificationManagerImpl;
import fr.belmerix.gind.event.producer.ResourcesManager;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;

import gind.org.oasis_open.docs.wsn.t_1.GJaxbTopicSetType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class MonitoringWebService extends SPIWebServicePrimitives {
	

	private String storageAddress = null;
	private String workflowEngineAddress = null;
	
	/**
	 * Starts empty and is passed to ProcessMonitoringImpl; nothing in this class fills it.
	 */
	private Map<QName,Class<?>> jaxbMapper = new HashMap<>();   
	private NotificationManagerImpl producer = null;
	
	public MonitoringWebService() throws Exception {
		super();
	}

	@Override
	public void onInit(Map<String, Object> context) {
		try {
			// Both keys are checked before anything is created, so a missing key fails before any
			// endpoint is registered.
			if(context.get("storage") == null) {
				throw new UncheckedException("Configuration Error: storage cannot be null!!!");
			}
			if(context.get("workflow-engine-address") == null) {
				throw new UncheckedException("Configuration Error: workflow-engine-address cannot be null!!!");
			}
			storageAddress = (String) context.get("storage");
			String serviceName = "ProcessMonitoring";
			workflowEngineAddress = (String) context.get("workflow-engine-address");
	    	producer = new NotificationManagerImpl(createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, getHost(), getPort(),getProxyPort(), serviceName + "Subscriber"), 
	                storageAddress, serviceName + "Subscriber_" + RegExpHelper.toRegexFriendlyName(getHost().replace(".","_")), new HashMap<>(),
	                (GJaxbTopicSetType) XMLJAXBContext.getInstance().unmarshallDocument(Thread.currentThread().getContextClassLoader().getResource("MonitoringServerTopicSet.xml"), GJaxbTopicSetType.class), null,
	                new ResourcesManager[0]);
			registerWSImplementation(serviceName + "Subscriber", producer);
			ExchangesNotifier exchangeNotifier = new ExchangesNotifier(createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, getHost(), getPort(), getProxyPort(), serviceName + "ExchangesNotifier"));
			registerWSImplementation(serviceName + "ExchangesNotifier", exchangeNotifier);
			registerWSImplementation(serviceName, new ProcessMonitoringImpl(storageAddress, jaxbMapper, producer, workflowEngineAddress, exchangeNotifier, context));
		} catch (Exception e) {
			// Checked failures are wrapped because onInit declares no exceptions.
			throw new UncheckedException(e);
		}
	}

	public NotificationManagerImpl getNotificationManager(){
		return producer;
	}
}
