package pde.manager;

/**
 * One port of a station's port configuration: the port number, the SerDes lanes of the station
 * it uses ("first-last", or one lane) and its width in lanes.
 */
public class PdePortConfigObj {

    private final int portNum;
    private final String lanes;
    private final int width;

    public PdePortConfigObj(int portNum, String lanes, int width) {
        this.portNum = portNum;
        this.lanes = lanes;
        this.width = width;
    }

    public int getPortNum() {
        return portNum;
    }

    public String getLanes() {
        return lanes;
    }

    public int getWidth() {
        return width;
    }
}
