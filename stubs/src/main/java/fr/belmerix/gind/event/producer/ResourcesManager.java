package fr.belmerix.gind.event.producer;

/**
 * Stand-in for the framework's producer resources managers: the server hands none to its producer.
 */
public interface ResourcesManager {
}
