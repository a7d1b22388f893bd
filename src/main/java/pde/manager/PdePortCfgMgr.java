package pde.manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import pde.Constants;

/**
 * The port configurations of the switches (devices/portconfig.txt): for a device, the value of
 * a station's port configuration field and the station, the ports of that station with their
 * SerDes lanes.
 */
public class PdePortCfgMgr {

    private Map<String, PdePortConfigObj[]> configurations;

    /**
     * The ports of the configuration "<device id hex>:<port configuration hex>:<station>", as a
     * PdePortConfigObj[]; an empty array for a configuration that is not listed.
     */
    public synchronized Object getObjectByKey(String key) {
        if (configurations == null) {
            configurations = load();
        }
        PdePortConfigObj[] ports = configurations.get(key);
        return (ports != null) ? ports : new PdePortConfigObj[0];
    }

    /**
     * Reads lines "<key> <port>=<lanes>/<width> ...".
     */
    private static Map<String, PdePortConfigObj[]> load() {
        Map<String, PdePortConfigObj[]> map = new HashMap<String, PdePortConfigObj[]>();
        try {
            InputStream in = PdePortCfgMgr.class.getResourceAsStream("/devices/portconfig.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields[0].length() == 0 || fields[0].startsWith("#")) {
                    continue;
                }
                PdePortConfigObj[] ports = new PdePortConfigObj[fields.length - 1];
                for (int i = 1; i < fields.length; i++) {
                    String[] port = fields[i].split("[=/]");
                    ports[i - 1] = new PdePortConfigObj(Integer.parseInt(port[0]), port[1], Integer.parseInt(port[2]));
                }
                map.put(fields[0], ports);
            }
            reader.close();
        } catch (IOException e) {
            Constants.LOGGER.log(Level.SEVERE, "Unable to read the port configurations", e);
        }
        return map;
    }
}
