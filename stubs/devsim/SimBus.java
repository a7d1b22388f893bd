/*
 * STAND-IN, not product code: the device stand-in behind the RMI server. The server's real back
 * end is the switch maker's native device-access library and driver with real switches behind
 * it; neither exists here. This class reads the simulated devices from devices.txt (beside it on
 * the class path) and lists them the way a PCI Express bus scan does: one function a port, in
 * file order. An I2C scan adds the chips that devices.txt puts at the scanned USB port and slave
 * address, as further functions reached over I2C. All state lives in memory (see SimChip).
 */
package devsim;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimBus {

    /** One function found by a scan: a port of a chip, reached over PCI Express or over I2C. */
    public static class SimFunction {
        public final SimChip chip;
        public final int port;
        public final boolean i2c;

        SimFunction(SimChip chip, int port, boolean i2c) {
            this.chip = chip;
            this.port = port;
            this.i2c = i2c;
        }

        /** True for every port of a switch but its upstream port. */
        public boolean isSubordinate() {
            return port != chip.upstreamPort();
        }
    }

    private static SimBus instance;

    private final List<SimChip> chips = new ArrayList<SimChip>();
    private final List<SimFunction> functions = new ArrayList<SimFunction>();
    private final int pciFunctionCount;

    public static synchronized SimBus getInstance() throws IOException {
        if (instance == null) {
            instance = new SimBus(SimBus.class.getResourceAsStream("devices.txt"));
        }
        return instance;
    }

    public SimBus(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("devsim/devices.txt is not on the class path");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    chips.add(parse(line));
                }
            }
        } finally {
            reader.close();
        }
        for (SimChip chip : chips) {
            for (int port : chip.ports) {
                functions.add(new SimFunction(chip, port, false));
            }
        }
        pciFunctionCount = functions.size();
    }

    private static SimChip parse(String line) {
        int[] ids = new int[11];
        int i2cPort = -1;
        int i2cAddress = -1;
        int eepromSize = 0;
        String eepromData = "";
        int probe = 0;
        List<int[]> ports = new ArrayList<int[]>();
        List<long[]> errors = new ArrayList<long[]>();
        List<String[]> settings = new ArrayList<String[]>();
        List<String> names = Arrays.asList("vendor", "device", "rev", "class", "header", "bus",
                "slot", "function", "chip", "family", "stations");
        for (String field : line.split("\\s+")) {
            String[] kv = field.split("=", 2);
            if (kv.length != 2) {
                throw new IllegalArgumentException("devices.txt: bad field " + field);
            }
            if (kv[0].equals("port")) {
                String[] p = kv[1].split(":");
                int[] port = new int[6];
                for (int i = 0; i < 6; i++) {
                    port[i] = Integer.parseInt(p[i]);
                }
                ports.add(port);
            } else if (kv[0].equals("i2c")) {
                String[] p = kv[1].split(":");
                i2cPort = Integer.parseInt(p[0]);
                i2cAddress = Integer.parseInt(p[1], 16);
            } else if (kv[0].equals("eeprom")) {
                eepromSize = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("error")) {
                String[] p = kv[1].split(":");
                errors.add(new long[] { Integer.parseInt(p[0]), Long.parseLong(p[1], 16), Long.parseLong(p[2], 16) });
            } else if (kv[0].equals("eepromdata")) {
                eepromData = kv[1];
            } else if (kv[0].equals("probe")) {
                probe = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("mem") || kv[0].equals("eye") || kv[0].equals("rxeq") || kv[0].equals("cmp")) {
                settings.add(kv);
            } else if (names.contains(kv[0])) {
                ids[names.indexOf(kv[0])] = Integer.parseInt(kv[1], 16);
            } else {
                throw new IllegalArgumentException("devices.txt: unknown field " + kv[0]);
            }
        }
        byte[] eeprom = null;
        if (eepromSize > 0) {
            eeprom = new byte[eepromSize];
            Arrays.fill(eeprom, (byte) 0xFF);
            for (int i = 0; i < eepromData.length() / 2; i++) {
                eeprom[i] = (byte) Integer.parseInt(eepromData.substring(2 * i, 2 * i + 2), 16);
            }
        }
        SimChip chip = new SimChip(ids, i2cPort, i2cAddress, ports.toArray(new int[0][]), eeprom);
        for (long[] error : errors) {
            chip.setBits((int) error[0], error[1], error[2]);
        }
        if (probe > 0) {
            chip.setProbe(probe);
        }
        for (String[] kv : settings) {
            String[] p = kv[1].split(":");
            if (kv[0].equals("mem")) {
                chip.memWrite(Long.parseLong(p[0], 16), Long.parseLong(p[1], 16));
            } else {
                String[] lanes = p[1].split("-");
                int station = Integer.parseInt(p[0]);
                int first = Integer.parseInt(lanes[0]);
                int last = Integer.parseInt(lanes[lanes.length - 1]);
                if (kv[0].equals("eye")) {
                    chip.serdes.setEye(station, first, last, Integer.parseInt(p[2]), Integer.parseInt(p[3]));
                } else if (kv[0].equals("rxeq")) {
                    chip.serdes.setRxEq(station, first, last, numbers(p, 2));
                } else {
                    String[] comparators = p[2].split("-");
                    chip.serdes.setComparators(station, first, last, Integer.parseInt(comparators[0]),
                            Integer.parseInt(comparators[comparators.length - 1]), numbers(p, 3));
                }
            }
        }
        return chip;
    }

    private static int[] numbers(String[] fields, int from) {
        int[] values = new int[fields.length - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(fields[from + i]);
        }
        return values;
    }

    /** The functions found: the PCI Express scan first, then those of the last I2C scan. */
    public synchronized List<SimFunction> functions() {
        return new ArrayList<SimFunction>(functions);
    }

    /**
     * Scans one USB-to-I2C port for chips at a slave address (0 or less: any address). The chips
     * found replace those of the previous scan. Returns how many were found.
     */
    public synchronized int scanI2c(int usbPort, int slaveAddress, int clockRate) {
        functions.subList(pciFunctionCount, functions.size()).clear();
        int found = 0;
        if (clockRate <= 0) {
            return found;
        }
        for (SimChip chip : chips) {
            if (chip.i2cPort == usbPort && chip.i2cAddress >= 0
                    && (slaveAddress <= 0 || chip.i2cAddress == slaveAddress)) {
                found++;
                for (int port : chip.ports) {
                    functions.add(new SimFunction(chip, port, true));
                }
            }
        }
        return found;
    }
}
