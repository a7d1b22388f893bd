/*
 * STAND-IN, not product code: the SerDes lanes of a simulated switch as its station mailboxes
 * show them (see SimChip). The real switch reaches the registers of its SerDes through an AHB
 * mailbox at station base + 0xBFC; here each station has 4 quads of 4 lanes whose registers are
 * byte arrays in memory, and the test bus that the CMU shows in its registers 0xEF, 0xF0 and
 * 0xFF, once bit 8 of the station's register 0x350 enables it, is computed from them and from
 * the lane data of the device file: the eye of each linked lane, its receiver equalisation and
 * the offsets of its four comparators.
 *
 * Mailbox word: bit 23 write, bits 21-22 quad, bits 17-20 bank (CMU0, LANE0..LANE3, COMMLANE,
 * CMU1, broadcast to all lanes, to lanes 0-1, to lanes 2-3), bits 8-16 register, bits 0-7 data.
 * A word without bit 23 asks for a register, whose value the mailbox then reads back in its low
 * byte.
 */
package devsim;

import java.util.HashMap;
import java.util.Map;

public class SimSerdes {

    public static final int MAILBOX = 0xBFC;
    /** Test bus select of the four quads, one byte a quad: (lane + 1) << 5 | message. */
    public static final int TEST_BUS_SELECT = 0x4DC;
    /** Bit 8 of this station register enables the test bus. */
    public static final int TEST_BUS_ENABLE = 0x350;

    private static final int CMU0 = 0;
    private static final int COMMLANE = 5;
    private static final int CMU1 = 6;
    private static final int BROADCAST_ALL = 7;
    private static final int BROADCAST_LN0_LN1 = 8;
    private static final int BROADCAST_LN2_LN3 = 9;

    /**
     * The eye delay chain: the 90, 180 and 270 degree phase bits rise at these delays and repeat
     * every DELAY_PERIOD steps, so that 90 to 270 degrees (one unit interval as the eye form
     * scales it) spans 80 steps. An eye is centred on the 180 degree delay and comparator
     * offset 128.
     */
    private static final int DELAY_90 = 30;
    private static final int DELAY_180 = 70;
    private static final int DELAY_270 = 110;
    private static final int DELAY_PERIOD = 160;
    private static final int OFFSET_CENTRE = 128;
    /** Errors counted per step outside the opening; the counter saturates at 16 bits. */
    private static final int ERRORS_PER_STEP = 256;
    private static final int MAX_ERRORS = 0xFFFF;

    /**
     * One lane's data from the device file; a lane without an eye is not linked. The receiver
     * equalisation is BOOST, ATT and DFE1..DFE5; each comparator has its offset and the offsets
     * of DFE1..DFE5.
     */
    private static class LaneData {
        int eyeWidth = -1;
        int eyeHeight;
        int[] rxEq = new int[7];
        int[][] comparators = new int[4][6];
    }

    private static class Quad {
        final int index;
        final int[] cmu = new int[512];
        final int[] cmu1 = new int[512];
        final int[] comm = new int[512];
        final int[][] lane = new int[4][512];
        final int[] offset = new int[4];
        final long[] counter = new long[4];
        int message;
        int selectedLane;

        Quad(int index) {
            this.index = index;
        }
    }

    private final boolean capella;
    private final int stations;
    private final Quad[][] quads;
    private final long[] mailbox;
    private final boolean[] testBusEnabled;
    private final Map<Long, Long> stationRegisters = new HashMap<Long, Long>();
    private final Map<Integer, LaneData> lanes = new HashMap<Integer, LaneData>();

    /**
     * The SerDes of a chip of the given family code (PdeCommons.DEVICES_FAMILY ordinal) with the
     * given number of stations. Capella chips (codes 10 and 11) have 4 ports a station and take
     * the lane of the test bus from CMU0 register 0x100; the others have 8 ports a station and
     * take it from the low bits of CMU0 register 0xB.
     */
    SimSerdes(int family, int stations) {
        capella = family == 10 || family == 11;
        this.stations = stations;
        quads = new Quad[stations][4];
        for (Quad[] q : quads) {
            for (int i = 0; i < q.length; i++) {
                q[i] = new Quad(i);
            }
        }
        mailbox = new long[stations];
        testBusEnabled = new boolean[stations];
    }

    private long stationSize() {
        return (capella ? 4L : 8L) * SimChip.PORT_SPACE;
    }

    /** The station whose registers start at an address, -1 for none. */
    private int station(long address, int offset) {
        if (address % stationSize() != offset) {
            return -1;
        }
        long station = address / stationSize();
        return station < stations ? (int) station : -1;
    }

    public boolean isMailbox(long address) {
        return station(address, MAILBOX) >= 0;
    }

    /** True for the registers of a station whose first port the chip does not have. */
    public boolean isStationSpace(long address) {
        return address / stationSize() < stations && (address / SimChip.PORT_SPACE) % (stationSize() / SimChip.PORT_SPACE) == 0;
    }

    public long stationRead(long address) {
        Long value = stationRegisters.get(address);
        return value != null ? value : 0;
    }

    public void stationWrite(long address, long value) {
        stationRegisters.put(address, value & 0xFFFFFFFFL);
    }

    /** Sets the eye of lanes first..last of a station, in delay steps and offset steps. */
    void setEye(int station, int first, int last, int width, int height) {
        for (int serdes = first; serdes <= last; serdes++) {
            LaneData data = lane(station, serdes);
            data.eyeWidth = width;
            data.eyeHeight = height;
        }
    }

    /** Sets the receiver equalisation of lanes first..last of a station. */
    void setRxEq(int station, int first, int last, int[] values) {
        for (int serdes = first; serdes <= last; serdes++) {
            lane(station, serdes).rxEq = values.clone();
        }
    }

    /** Sets the offsets of comparators of lanes first..last of a station. */
    void setComparators(int station, int first, int last, int firstComparator, int lastComparator, int[] offsets) {
        for (int serdes = first; serdes <= last; serdes++) {
            for (int c = firstComparator; c <= lastComparator; c++) {
                lane(station, serdes).comparators[c] = offsets.clone();
            }
        }
    }

    private LaneData lane(int station, int serdes) {
        LaneData data = lanes.get(station * 16 + serdes);
        if (data == null) {
            data = new LaneData();
            lanes.put(station * 16 + serdes, data);
        }
        return data;
    }

    // ---------------------------------------------------------------- mailbox

    public long mailboxRead(long address) {
        return mailbox[station(address, MAILBOX)];
    }

    public void mailboxWrite(long address, long value) {
        int station = station(address, MAILBOX);
        Quad quad = quads[station][(int) (value >> 21) & 0x3];
        int bank = (int) (value >> 17) & 0xF;
        int register = (int) (value >> 8) & 0x1FF;
        int data = (int) value & 0xFF;
        if ((value & 0x800000) != 0) {
            write(station, quad, bank, register, data);
            mailbox[station] = value & 0xFFFFFF;
        } else {
            mailbox[station] = (value & 0x7FFF00) | read(station, quad, bank, register);
        }
    }

    /**
     * A write of the test bus enable or select register of a station (any other address is
     * ignored).
     */
    public void observeWrite(long address, long value) {
        if (station(address, TEST_BUS_ENABLE) >= 0) {
            testBusEnabled[station(address, TEST_BUS_ENABLE)] = (value & 0x100) != 0;
        }
        int station = station(address, TEST_BUS_SELECT);
        if (station < 0) {
            return;
        }
        for (int q = 0; q < 4; q++) {
            int select = (int) (value >> (8 * q)) & 0xFF;
            quads[station][q].message = select & 0x1F;
            quads[station][q].selectedLane = (select >> 5) - 1;
        }
    }

    private void write(int station, Quad quad, int bank, int register, int data) {
        switch (bank) {
        case CMU0:
            quad.cmu[register] = data;
            if (register == 0xB) {
                quad.message = reverse(data >> 3, 5);
                if (!capella) {
                    quad.selectedLane = reverse(data & 0x7, 3) - 1;
                }
            } else if (register == 0x100 && capella) {
                quad.selectedLane = reverse(data & 0x7, 3) - 1;
            }
            break;
        case COMMLANE:
            boolean counting = (quad.comm[0xB9] & 0x80) != 0;
            quad.comm[register] = data;
            // Enabling the eye scan counters counts each lane's errors at its delay and offset.
            if (register == 0xB9 && !counting && (data & 0x80) != 0) {
                for (int lane = 0; lane < 4; lane++) {
                    quad.counter[lane] = errors(station, quad, lane);
                }
            }
            break;
        case CMU1:
            quad.cmu1[register] = data;
            break;
        case BROADCAST_ALL:
        case BROADCAST_LN0_LN1:
        case BROADCAST_LN2_LN3:
            int first = (bank == BROADCAST_LN2_LN3) ? 2 : 0;
            int last = (bank == BROADCAST_LN0_LN1) ? 1 : 3;
            for (int lane = first; lane <= last; lane++) {
                writeLane(quad, lane, register, data);
            }
            break;
        default:
            if (bank >= 1 && bank <= 4) {
                writeLane(quad, bank - 1, register, data);
            }
        }
    }

    /** Setting bit 2 of lane register 0x2D latches the comparator offset of COMMLANE 0xD0. */
    private void writeLane(Quad quad, int lane, int register, int data) {
        quad.lane[lane][register] = data;
        if (register == 0x2D && (data & 0x4) != 0) {
            quad.offset[lane] = reverse(quad.comm[0xD0], 8);
        }
    }

    private int read(int station, Quad quad, int bank, int register) {
        switch (bank) {
        case CMU0:
            if (register == 0xEF) {
                return (int) (testBus(station, quad) & 0xFF);
            } else if (register == 0xF0) {
                return (int) (testBus(station, quad) >> 8) & 0xFF;
            } else if (register == 0xFF) {
                return (int) (testBus(station, quad) >> 16) & 0x3;
            }
            return quad.cmu[register];
        case COMMLANE:
            return quad.comm[register];
        case CMU1:
            return quad.cmu1[register];
        default:
            int lane = (bank >= 1 && bank <= 4) ? bank - 1 : (bank == BROADCAST_LN2_LN3 ? 2 : 0);
            return quad.lane[lane][register];
        }
    }

    // ---------------------------------------------------------------- test bus

    /**
     * The 18-bit test bus of a quad for its selected message and lane: register 0xEF shows bits
     * 0-7, 0xF0 bits 8-15 and 0xFF bits 16-17.
     */
    private long testBus(int station, Quad quad) {
        int lane = quad.selectedLane;
        if (!testBusEnabled[station] || lane < 0 || lane > 3) {
            return 0;
        }
        int serdes = 4 * quad.index + lane;
        long counter = quad.counter[lane];
        int[] rxEq = lane(station, serdes).rxEq;
        // COMMLANE 0x8E selects a comparator: bit 0 enables, bits 5-7 hold comparator + 1 reversed.
        int select = quad.comm[0x8E];
        int comparator = ((select & 1) != 0) ? reverse(select >> 5, 3) - 1 : -1;
        int[] offsets = (comparator >= 0 && comparator < 4) ? lane(station, serdes).comparators[comparator] : new int[6];
        switch (quad.message) {
        case 0:
            return ((counter >> 6) & 0x3F) << 12;
        case 1:
            return (counter & 0x3F) << 12;
        case 2:
            return ((counter >> 12) & 0x3F) << 12;
        case 13:
            return (long) offsets[5] << 12;
        case 14:
            return (long) offsets[4] << 12;
        case 15:
            return (long) offsets[3] << 12;
        case 16:
            return (rxEq[6] >> 1) | ((long) offsets[1] << 5) | ((long) offsets[2] << 12);
        case 17:
            return ((long) rxEq[0] << 8) | ((long) (rxEq[6] & 1) << 17);
        case 18:
            return rxEq[3] | ((long) rxEq[4] << 6) | ((long) rxEq[5] << 12);
        case 19:
            return (long) rxEq[2] << 11;
        case 26:
            return (long) rxEq[1] << 12;
        case 27:
            return phases(station, serdes, delay(quad, lane)) | ((long) offsets[0] << 10);
        default:
            return 0;
        }
    }

    /** The delay of a lane: EYE_DLY1 bits 0-1 and EYE_DLY0, bit-reversed over 10 bits. */
    private static int delay(Quad quad, int lane) {
        return reverse(((quad.lane[lane][0x30] & 0x3) << 8) | quad.lane[lane][0x2F], 10);
    }

    /** The 90 (bit 6), 270 (bit 7) and 180 (bit 8) degree phase bits of a linked lane at a delay. */
    private long phases(int station, int serdes, int delay) {
        if (lane(station, serdes).eyeWidth < 0) {
            return 0;
        }
        return (phase(delay, DELAY_90) << 6) | (phase(delay, DELAY_270) << 7) | (phase(delay, DELAY_180) << 8);
    }

    private static long phase(int delay, int rise) {
        return Math.floorMod(delay - rise, DELAY_PERIOD) < DELAY_PERIOD / 2 ? 1 : 0;
    }

    /**
     * The errors a lane counts at its delay and latched comparator offset: none inside its eye
     * opening, more the further outside, and all of them on a lane that is not linked.
     */
    private long errors(int station, Quad quad, int lane) {
        LaneData data = lane(station, 4 * quad.index + lane);
        if (data.eyeWidth < 0) {
            return MAX_ERRORS;
        }
        int dx = Math.abs(Math.floorMod(delay(quad, lane) - DELAY_180 + DELAY_PERIOD / 2, DELAY_PERIOD) - DELAY_PERIOD / 2);
        int dy = Math.abs(quad.offset[lane] - OFFSET_CENTRE);
        long outside = (Math.max(0, 2 * dx - data.eyeWidth) + 1) / 2 + (Math.max(0, 2 * dy - data.eyeHeight) + 1) / 2;
        return Math.min(MAX_ERRORS, outside * ERRORS_PER_STEP);
    }

    private static int reverse(int value, int bits) {
        int reversed = 0;
        for (int i = 0; i < bits; i++) {
            reversed |= ((value >> i) & 1) << (bits - 1 - i);
        }
        return reversed;
    }
}
