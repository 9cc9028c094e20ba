/*
 * Starts the monitoring web service as a standalone launcher: startRunner builds a context map
 * from a default service name plus the configuration properties and starts the service with it in
 * strict standalone mode. stopRunner stops that service, and getInfo reports its exposed addresses
 * together with the same map.
 */
package fr.belmerix.gind.monitoring.launcher;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.launcher.AbstractLauncher;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.monitoring.server.MonitoringWebService;

import java.util.HashMap;
import java.util.Map;

public class MonitoringLauncher extends AbstractLauncher {

    private MonitoringWebService monitoring = null;

    /**
     * Context handed to the service on start; getInfo prints it, so it shows what the last
     * startRunner passed.
     */
    private Map<String, Object> map = new HashMap<>();

    public static void main(String[] args) throws Exception {
        new MonitoringLauncher().launch(args);
    }

    @Override
    public String getInfo() {
        StringBuffer res = new StringBuffer();
        res.append("Monitoring Server.\n");
        // monitoring is assigned only in startRunner, so this report expects the runner to have
        // been started.
        res.append("Number of services exposed: " + monitoring.getAllAddresses().size() + "\n");
        res.append("\nList of services:\n");
        for (String address : monitoring.getAllAddresses()) {
            res.append("\t- " + address + "\n");
        }
        if (!map.isEmpty()) {
            res.append("\nConfiguration:\n");
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                res.append("\t" + entry.getKey() + " = " + entry.getValue() + "\n");
            }
        }
        return res.toString();
    }

    @Override
    public String getName() {
        return "Monitoring Server";
    }

    @Override
    public String getPromptName() {
        return "monitor";
    }

    @Override
    public void startRunner(Configuration conf) throws Exception {
        monitoring = new MonitoringWebService();
        map.clear();
        map.put("serviceName", "MonitoringService");
        // Added after the default, so a serviceName property in the configuration replaces
        // MonitoringService; the clear above drops keys left from any earlier start.
        map.putAll(conf.getProperties());
        monitoring.start(map, SPIWebServicePrimitives.strictStandAloneMode);
    }

    @Override
    public void stopRunner() throws Exception {
        monitoring.stop();
    }
}
