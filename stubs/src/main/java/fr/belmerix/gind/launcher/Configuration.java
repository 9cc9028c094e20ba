package fr.belmerix.gind.launcher;

import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the framework's launcher configuration: the settings of a properties file.
 */
public class Configuration {

    private final Map<String, String> properties = new HashMap<>();

    public Configuration(String path) throws Exception {
        Properties loaded = new Properties();
        try (Reader reader = new FileReader(path)) {
            loaded.load(reader);
        }
        loaded.stringPropertyNames().forEach(name -> properties.put(name, loaded.getProperty(name).trim()));
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
