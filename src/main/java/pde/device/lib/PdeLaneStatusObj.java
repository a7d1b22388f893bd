package pde.device.lib;

/**
 * The lane status of one port: lanes up and lanes unused.
 */
public class PdeLaneStatusObj {

    private final int portNum;
    private final int numLanesUp;
    private final int numUnused;

    public PdeLaneStatusObj(int portNum, int numLanesUp, int numUnused) {
        this.portNum = portNum;
        this.numLanesUp = numLanesUp;
        this.numUnused = numUnused;
    }

    public int getPortNum() {
        return portNum;
    }

    public int getNumLanesUp() {
        return numLanesUp;
    }

    /**
     * Negative when the status could not be read.
     */
    public int getNumUnused() {
        return numUnused;
    }
}
