package fr.belmerix.gind.commons.utils.net;

/**
 * Stand-in for the framework's network helper: the transport protocols an address is made for.
 */
public class IPUtil {

    public enum TRANSPORT_PROTOCOL {
        HTTP
    }
}
