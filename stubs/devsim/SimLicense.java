/*
 * STAND-IN, not product code: the licence check. The editor's licence is validated by the switch
 * maker's licensing service, which does not exist here. This stand-in takes the licence the user
 * gives and refuses it, every time: no licence is accepted, so none enables switch operations.
 */
package devsim;

import java.util.zip.CRC32;

public final class SimLicense {

    private SimLicense() {
    }

    /** Checks the contents of a licence file and returns why it is refused; it is never accepted. */
    public static String check(byte[] licence) {
        if (licence.length == 0) {
            return "the license file is empty";
        }
        CRC32 crc = new CRC32();
        crc.update(licence);
        return String.format("the license (%d bytes, CRC-32 %08X) cannot be validated: no licensing service is available",
                licence.length, crc.getValue());
    }
}
