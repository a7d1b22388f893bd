package pde.device.lib;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

import pde.utilities.PdeLogHandler;

/**
 * Writes the EEPROM image loaded for a device (PdeDevice.getAddressMap) into the device's EEPROM
 * through the server, dword by dword, reporting the share written as progress; then, for the
 * families that check it, has the device store the CRC of the new contents. Run as a SwingWorker,
 * it writes in the background and reports a failure when done.
 */
public class PdeEepromBinDeviceWriter extends SwingWorker<Void, Void> implements IDeviceAccess.IDeviceWriter {

    private final PdeDeviceProxy proxy;

    public PdeEepromBinDeviceWriter(PdeDeviceProxy proxy) {
        this.proxy = proxy;
    }

    public void writeDevice() throws Exception {
        byte[] image = proxy.getDevice().getAddressMap().getImage();
        int dwords = image.length / 4;
        for (int i = 0; i < dwords; i++) {
            proxy.writeEeprom(4L * i, PdeEepromAddressMap.getLittleEndian(image, 4 * i, 4));
            setProgress(100 * (i + 1) / dwords);
        }
        if (PdeDeviceUtil.EepromForTargetHasCrc(proxy.getKey())) {
            proxy.updateEepromCrc();
        }
    }

    @Override
    protected Void doInBackground() throws Exception {
        writeDevice();
        return null;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException e) {
            PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
        } catch (ExecutionException e) {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : EEPROM Write Error",
                    "Writing the EEPROM of " + proxy.getKey().getFullUserName() + " failed.", e.getCause());
        }
    }
}
