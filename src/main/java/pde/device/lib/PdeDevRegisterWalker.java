package pde.device.lib;

import java.util.ArrayList;

/**
 * Walks the registers of a device.
 */
public abstract class PdeDevRegisterWalker {

    protected ArrayList<PdeDevRegister> registerList = new ArrayList<PdeDevRegister>();

    /**
     * The registers walked.
     */
    public ArrayList<PdeDevRegister> getPdeDevRegisterList() {
        return registerList;
    }
}
