/*
 * STAND-IN, not product code: the probe logic of a simulated switch (see SimChip). The real
 * switch samples two internal probe outputs into a RAM when its probe is armed; here the RAM of
 * each station is filled, when the RAM control register re-arms it, from the output selects held
 * in the chip's memory-mapped space. Registers, at offsets within the space of a station's first
 * port (the layout of the editor's probe/8796.txt):
 *   0x3E0 trigger control   bit 0 trigger on pattern (else at once), bit 1 on output B (else A)
 *   0x3E4 / 0x3E8           trigger pattern / mask, bits 17:0
 *   0x3F0 RAM control       bit 1 re-arm, bit 2 reset the read pointers (both read back 0),
 *                           bit 8 cycle count unit, bit 31 RAM full (read only)
 *   0x3F4 / 0x3F8 / 0x3FC   read ports of the output A, output B and cycle count buffers
 *   0x5A0 internal count    bits 3:0 sample interval, bit 9 reset (reads back 0)
 *   0x5A8 output selects    output A bits 3:0, output B bits 11:8: 0-3 a port of the station,
 *                           4 the switch core, others nothing
 *   0x5AC port modules      module of port n at bits 4n+3:4n: 0 PHY A, 1 PHY B, 2 DLL, 3 TL
 *   0x5C0 + 4 * module      in the port's space: signal select bits 7:0, lane bits 11:8
 *   0x5D0                   switch core: signal select bits 7:0, port bits 9:8
 * A sample of PHY A signal 0 is the port's LTSSM state, taken from its link status (bits 11:0
 * the state, 15:12 the receiver state, 17:16 the power state); any other select gives the module
 * in bits 17:15, the signal in 14:7, the lane or port in 6:4 and a sample counter in 3:0.
 */
package devsim;

public class SimProbe {

    static final int TRIGGER_CTL = 0x3E0;
    static final int TRIGGER_PATTERN = 0x3E4;
    static final int TRIGGER_MASK = 0x3E8;
    static final int RAM_CTL = 0x3F0;
    static final int RAM_A = 0x3F4;
    static final int RAM_B = 0x3F8;
    static final int RAM_COUNT = 0x3FC;
    static final int INTERNAL_COUNT = 0x5A0;
    static final int OUTPUT_SELECTS = 0x5A8;
    static final int PORT_MODULES = 0x5AC;
    static final int MODULE_SELECTS = 0x5C0;
    static final int CORE_SELECTS = 0x5D0;
    static final int DEPTH = 1024;
    static final long RAM_FULL = 0x80000000L;

    private final SimChip chip;
    private final int portsPerStation;
    /** Per station: the A, B and cycle count buffers (null while empty) and their read pointer. */
    private final long[][][] buffers;
    private final int[] pointers;

    SimProbe(SimChip chip, int portsPerStation, int stations) {
        this.chip = chip;
        this.portsPerStation = portsPerStation;
        this.buffers = new long[stations][][];
        this.pointers = new int[stations];
    }

    /** True for the registers this logic answers: those with side effects, in a station's first port. */
    boolean handles(long address) {
        int port = (int) (address / SimChip.PORT_SPACE);
        long offset = address % SimChip.PORT_SPACE;
        return port % portsPerStation == 0 && port / portsPerStation < buffers.length && chip.hasPort(port)
                && (offset == RAM_CTL || offset == RAM_A || offset == RAM_B || offset == RAM_COUNT || offset == INTERNAL_COUNT);
    }

    long read(long address) {
        int port = (int) (address / SimChip.PORT_SPACE);
        int station = port / portsPerStation;
        int offset = (int) (address % SimChip.PORT_SPACE);
        if (offset == RAM_A || offset == RAM_B || offset == RAM_COUNT) {
            long[][] ram = buffers[station];
            int index = pointers[station];
            pointers[station] = (index + 1) % DEPTH;
            return (ram == null) ? 0 : ram[(offset - RAM_A) / 4][index];
        }
        return chip.configRead(port, offset);
    }

    void write(long address, long value) {
        int port = (int) (address / SimChip.PORT_SPACE);
        int station = port / portsPerStation;
        int offset = (int) (address % SimChip.PORT_SPACE);
        if (offset == INTERNAL_COUNT) {
            chip.configWrite(port, offset, value & ~0x200L);
        } else if (offset == RAM_CTL) {
            long full = chip.configRead(port, offset) & RAM_FULL;
            if ((value & 0x6) != 0) {
                pointers[station] = 0;
            }
            if ((value & 0x2) != 0) {
                full = arm(station, port) ? RAM_FULL : 0;
            }
            chip.configWrite(port, offset, (value & ~(RAM_FULL | 0x6)) | full);
        }
    }

    /** Empties the station's RAM and fills it from the trigger on; true when it filled. */
    private boolean arm(int station, int port) {
        buffers[station] = null;
        long trigger = chip.configRead(port, TRIGGER_CTL);
        int start = 0;
        if ((trigger & 0x1) != 0) {
            long mask = chip.configRead(port, TRIGGER_MASK) & 0x3FFFF;
            long pattern = chip.configRead(port, TRIGGER_PATTERN) & mask;
            int output = ((trigger & 0x2) != 0) ? 8 : 0;
            while (start < DEPTH && (sample(port, output, start) & mask) != pattern) {
                start++;
            }
            if (start == DEPTH) {
                return false;
            }
        }
        long interval = (chip.configRead(port, INTERNAL_COUNT) & 0xF) + 1;
        long[][] ram = new long[3][DEPTH];
        for (int i = 0; i < DEPTH; i++) {
            ram[0][i] = sample(port, 0, start + i);
            ram[1][i] = sample(port, 8, start + i);
            ram[2][i] = ((start + i) * interval) & 0x3FF;
        }
        buffers[station] = ram;
        return true;
    }

    /** Sample i of the output whose select sits at bit shift of the output selects of the station at port base. */
    private long sample(int base, int shift, int i) {
        int select = (int) (chip.configRead(base, OUTPUT_SELECTS) >>> shift) & 0xF;
        if (select < portsPerStation) {
            int port = base + select;
            int module = (int) (chip.configRead(base, PORT_MODULES) >>> (4 * select)) & 0xF;
            if (module > 3 || !chip.hasPort(port)) {
                return 0;
            }
            long selects = chip.configRead(port, MODULE_SELECTS + 4 * module);
            if (module == 0 && (selects & 0xFF) == 0) {
                return ltssm(port, i);
            }
            return generic(module, selects & 0xFF, (selects >>> 8) & 0x7, i);
        }
        if (select == 4) {
            long selects = chip.configRead(base, CORE_SELECTS);
            return generic(4, selects & 0xFF, (selects >>> 8) & 0x3, i);
        }
        return 0;
    }

    /** The LTSSM state of a port: L0 active while its link is up, else detecting and powered down. */
    private long ltssm(int port, int i) {
        boolean up = ((chip.linkStatus(port) >>> 4) & 0x3F) != 0;
        if (up) {
            return (0x1L << 12) | 0x301;
        }
        return (0x2L << 16) | (i % 2);
    }

    private static long generic(int module, long signal, long lane, int i) {
        return ((long) module << 15) | (signal << 7) | (lane << 4) | (i & 0xF);
    }
}
