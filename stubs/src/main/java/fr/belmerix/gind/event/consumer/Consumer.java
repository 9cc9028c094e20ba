package fr.belmerix.gind.event.consumer;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Stand-in for the framework's subscriber record: a consumer address subscribed to a topic, with
 * the strings that a message must contain to reach it.
 */
public class Consumer {

    private final String address;
    private final QName topic;
    private final List<String> messageFilters;

    public Consumer(String address, QName topic, List<String> messageFilters) {
        this.address = address;
        this.topic = topic;
        this.messageFilters = messageFilters;
    }

    public String getAddress() {
        return address;
    }

    public boolean accepts(QName topic, String message) {
        return this.topic.equals(topic) && messageFilters.stream().allMatch(message::contains);
    }
}
