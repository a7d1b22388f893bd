/*
 * Loads a chip's probe mode configuration from a classpath text resource named after the chip id
 * in hex, and keeps the result in two maps that the getters hand out. Each line that is not blank
 * and not a comment is a pipe-separated record, and its first field picks the kind. Output,
 * station and module records go into the output map, trigger and internal records become tab
 * fields, and value records add a choice to the output or station read last. Both maps are built
 * fresh and replace the old ones only after the whole file has parsed, so a failed load keeps the
 * previous configuration.
 */
package pde.manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.utilities.BitAddressRange;
import pde.utilities.PdeNameValuePair;

/**
 * The probe mode configuration of a chip, read from probe/<chip id>.txt (see that file for its
 * format): the output select setup and the fields of the trigger and internal probe tabs.
 */
public class PdeProbeModeCfgMgr {

    private final PdeDevice.PdeDeviceFamily family;
    /**
     * Declared as HashMap but built as a LinkedHashMap, so iteration follows file order as
     * getSetupMap promises; a repeated name keeps its first position but takes the later object.
     */
    private HashMap<String, PdeProbeModeCfgControlObj> setupMap = new LinkedHashMap<String, PdeProbeModeCfgControlObj>();
    private HashMap<String, PdeProbeBaseObj> outSetupMap = new HashMap<String, PdeProbeBaseObj>();

    public PdeProbeModeCfgMgr(PdeDevice.PdeDeviceFamily family) {
        this.family = family;
    }

    /**
     * Reads the configuration of a chip.
     */
    public void load(int chipDeviceId) throws DeviceProxyException {
        // Integer.toHexString gives lowercase digits without leading zeros, so chip id 0x8796
        // looks for /probe/8796.txt at the classpath root.
        String file = "/probe/" + Integer.toHexString(chipDeviceId) + ".txt";
        InputStream in = PdeProbeModeCfgMgr.class.getResourceAsStream(file);
        if (in == null) {
            throw new DeviceProxyException("No probe mode configuration for chip " + Integer.toHexString(chipDeviceId) + " of the "
                    + family + ".");
        }
        HashMap<String, PdeProbeModeCfgControlObj> controls = new LinkedHashMap<String, PdeProbeModeCfgControlObj>();
        HashMap<String, PdeProbeBaseObj> outputs = new HashMap<String, PdeProbeBaseObj>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                PdeProbeOutputObj select = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    // String.split drops trailing empty fields, so a line that ends in an empty
                    // field has fewer fields, and the optional-field checks below treat that field
                    // as absent.
                    String[] f = line.split("\\|");
                    for (int i = 0; i < f.length; i++) {
                        f[i] = f[i].trim();
                    }
                    String kind = f[0];
                    if (kind.equals("value")) {
                        // Choice values go through Integer.parseInt in base 16, so unlike
                        // addresses they must fit in an int.
                        int optional = (f.length > 3) ? Integer.parseInt(f[3], 16) : 0;
                        select.addValue(new PdeNameValuePair(f[1], new PdeProbeValueObj(Integer.parseInt(f[2], 16), optional)));
                    } else if (kind.equals("output")) {
                        select = new PdeProbeOutputObj(f[1], hex(f[2]), range(f[3]), (f.length > 4) ? hex(f[4]) : 0);
                        outputs.put(f[1], select);
                    } else if (kind.equals("station")) {
                        select = new PdeProbeStationObj(f[1], hex(f[2]), range(f[3]), hex(f[4]), Integer.parseInt(f[5]));
                        outputs.put(f[1], select);
                    } else if (kind.equals("module")) {
                        // Fields 2 to 9 alternate address and bit range in the order signal,
                        // update signal, port, update port that PdeProbeModuleObj expects; a
                        // module line leaves select as it was.
                        outputs.put(f[1], new PdeProbeModuleObj(f[1], new long[] {hex(f[2]), hex(f[4]), hex(f[6]), hex(f[8])},
                                new BitAddressRange[] {range(f[3]), range(f[5]), range(f[7]), range(f[9])}));
                    } else if (kind.equals("trigger") || kind.equals("internal")) {
                        PdeProbeModeCfgControlObj.ProbeCfgTab tab = kind.equals("trigger") ? PdeProbeModeCfgControlObj.ProbeCfgTab.TRIGGER
                                : PdeProbeModeCfgControlObj.ProbeCfgTab.INTERNAL;
                        controls.put(f[1], new PdeProbeModeCfgControlObj(f[1], tab, hex(f[2]), range(f[3]), f.length > 4 && f[4].equals("RO")));
                    } else {
                        throw new IOException("Unknown entry " + kind);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            throw new DeviceProxyException("Unable to read the probe mode configuration " + file, e);
        }
        setupMap = controls;
        outSetupMap = outputs;
    }

    private static long hex(String text) {
        return Long.parseLong(text, 16);
    }

    /**
     * Expects two decimal numbers separated by a colon, such as 7:4, and passes them to
     * BitAddressRange in that order.
     */
    private static BitAddressRange range(String text) {
        String[] bits = text.split(":");
        return new BitAddressRange(Integer.parseInt(bits[0]), Integer.parseInt(bits[1]));
    }

    /**
     * The fields of the Trigger Setup and Internal Probe Config tabs by name, in file order.
     */
    public HashMap<String, PdeProbeModeCfgControlObj> getSetupMap() {
        return setupMap;
    }

    /**
     * The output selects, stations and modules by name.
     */
    public HashMap<String, PdeProbeBaseObj> getOutSetupMap() {
        return outSetupMap;
    }
}
