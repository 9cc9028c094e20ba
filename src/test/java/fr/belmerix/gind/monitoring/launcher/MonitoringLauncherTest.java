/*
 * Drives the monitoring launcher from outside, with settings written as properties text and turned
 * into a Configuration by ServerTestBase. The first test starts the launcher and checks its info
 * text and that the ProcessMonitoring WSDL answers over HTTP, then stops it and checks that the
 * port is free again. The second test checks that a start without the storage setting, or without
 * the engine address, fails with an UncheckedException that names the setting left out.
 */
package fr.belmerix.gind.monitoring.launcher;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.jupiter.api.Test;

import static fr.belmerix.gind.monitoring.server.ServerTestBase.configuration;
import static fr.belmerix.gind.monitoring.server.ServerTestBase.engineAddress;
import static fr.belmerix.gind.monitoring.server.ServerTestBase.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MonitoringLauncherTest {

    @Test
    void startPublishesTheThreeEndpointsAndStopFreesThePort() throws Exception {
        int port = freePort();
        String base = "http://localhost:" + port + "/";
        MonitoringLauncher launcher = new MonitoringLauncher();
        String settings = "host=localhost\nport=" + port + "\nstorage=memory://start\nworkflow-engine-address=" + engineAddress() + "\n";
        // Two rounds on one launcher and one port show that a launcher stopped with stopRunner can
        // be started again on the same port.
        for (int start = 0; start < 2; start++) {
            launcher.startRunner(configuration(settings));
            String info = launcher.getInfo();
            for (String name : new String[] {"ProcessMonitoringSubscriber", "ProcessMonitoringExchangesNotifier", "ProcessMonitoring"}) {
                assertTrue(info.contains("\t- " + base + name + "\n"), info);
            }
            assertEquals(200, ((HttpURLConnection) new URL(base + "ProcessMonitoring?wsdl").openConnection()).getResponseCode());
            launcher.stopRunner();
            // Binding a new ServerSocket to the port throws if anything still listens there, so
            // this line only passes once stopRunner has released the port.
            new ServerSocket(port).close();
        }
    }

    @Test
    void aMissingSettingStopsTheStart() throws Exception {
        // Each entry is the one setting that is given, so the expected message names the other
        // one; for i = 0 only the engine address is set, so storage is reported null.
        String[] missing = {"workflow-engine-address=" + engineAddress() + "\n", "storage=memory://missing\n"};
        String[] messages = {"Configuration Error: storage cannot be null!!!", "Configuration Error: workflow-engine-address cannot be null!!!"};
        for (int i = 0; i < missing.length; i++) {
            MonitoringLauncher launcher = new MonitoringLauncher();
            String settings = "host=localhost\nport=" + freePort() + "\n" + missing[i];
            UncheckedException error = assertThrows(UncheckedException.class, () -> launcher.startRunner(configuration(settings)));
            assertTrue(error.getMessage().contains(messages[i]), error.getMessage());
        }
    }
}
