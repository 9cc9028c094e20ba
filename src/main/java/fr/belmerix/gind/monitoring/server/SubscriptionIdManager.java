/*
 * Holds the two subscription ids kept per process instance; ExchangesNotifier removes it from the
 * subscription map when an instance ends and cancels each id through a different producer call.
 */
package fr.belmerix.gind.monitoring.server;

public class SubscriptionIdManager {
	
	private String subscriptionIdToMonitoringTopic;
	private String subscriptionIdToDocumentTopic;

	public String getSubscriptionIdToMonitoringTopic() {
		return subscriptionIdToMonitoringTopic;
	}

	public void setSubscriptionIdToMonitoringTopic(String subscriptionIdToMonitoringTopic) {
		this.subscriptionIdToMonitoringTopic = subscriptionIdToMonitoringTopic;
	}

	public String getSubscriptionIdToDocumentTopic() {
		return subscriptionIdToDocumentTopic;
	}

	public void setSubscriptionIdToDocumentTopic(String subscriptionIdToDocumentTopic) {
		this.subscriptionIdToDocumentTopic = subscriptionIdToDocumentTopic;
	}
	
	
}
