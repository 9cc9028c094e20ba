package fr.belmerix.gind.commons.utils.ws;

import fr.belmerix.gind.commons.utils.net.IPUtil;

import jakarta.xml.ws.Endpoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's web service host: publishes each registered implementation with
 * JAX-WS on the JDK's HTTP server at http://host:port/name, lists and stops them.
 */
public abstract class SPIWebServicePrimitives {

    public static final String strictStandAloneMode = "strictStandAloneMode";

    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private String host;
    private int port;
    private Integer proxyPort;

    /**
     * Reads "host", "port" and the optional "proxy-port" from the context, then calls onInit. Only
     * the stand-alone mode exists here.
     */
    public void start(Map<String, Object> context, String mode) {
        host = String.valueOf(context.get("host"));
        port = Integer.parseInt(String.valueOf(context.get("port")));
        proxyPort = context.get("proxy-port") == null ? null : Integer.valueOf(String.valueOf(context.get("proxy-port")));
        onInit(context);
    }

    public abstract void onInit(Map<String, Object> context);

    /**
     * The proxy port is taken as the callers pass it; the address is always on the real port.
     */
    public String createAddress(IPUtil.TRANSPORT_PROTOCOL protocol, String host, int port, Integer proxyPort, String name) {
        return protocol.name().toLowerCase() + "://" + host + ":" + port + "/" + name;
    }

    public void registerWSImplementation(String name, Object implementation) {
        String address = createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, host, port, proxyPort, name);
        endpoints.put(address, Endpoint.publish(address, implementation));
    }

    public List<String> getAllAddresses() {
        return new ArrayList<>(endpoints.keySet());
    }

    public void stop() {
        endpoints.values().forEach(Endpoint::stop);
        endpoints.clear();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }
}
