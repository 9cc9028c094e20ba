package fr.belmerix.gind.commons.utils.ws;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the framework's in-process registry of services running in this JVM, by class.
 */
public class LocalRegistry {

    private static final LocalRegistry INSTANCE = new LocalRegistry();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static LocalRegistry getInstance() {
        return INSTANCE;
    }

    public void registerWS(Object service) {
        services.put(service.getClass(), service);
    }

    public Object findWS(Class<?> serviceClass) {
        return services.get(serviceClass);
    }
}
