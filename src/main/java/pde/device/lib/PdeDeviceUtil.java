package pde.device.lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

import pde.Constants;

/**
 * Device helpers, among them the table of supported PLX devices and their families
 * (devices/families.properties).
 */
public class PdeDeviceUtil {

    public static final int PLX_VENDOR_ID = 0x10B5;

    private static Properties families;

    private static synchronized Properties getFamilies() {
        if (families == null) {
            families = new Properties();
            try {
                InputStream in = PdeDeviceUtil.class.getResourceAsStream("/devices/families.properties");
                families.load(in);
                in.close();
            } catch (IOException e) {
                Constants.LOGGER.log(Level.SEVERE, "Unable to read the device families", e);
            }
        }
        return families;
    }

    /**
     * The family of a supported PLX device id, GenericDeviceFamily for any other id.
     */
    public static PdeDevice.PdeDeviceFamily getDeviceFamily(int deviceId) {
        String family = getFamilies().getProperty(Integer.toHexString(deviceId).toUpperCase());
        return family != null ? PdeDevice.PdeDeviceFamily.valueOf(family) : PdeDevice.PdeDeviceFamily.GenericDeviceFamily;
    }

    /**
     * True for a PLX device whose PCI device id, or with useChipId its chip id, PDE supports.
     */
    public static boolean IsSupportedPlxDevice(PdeDeviceKey key, boolean useChipId) {
        int id = useChipId ? key.getChipDeviceId() : key.getPciDeviceId();
        return key.getPciVendorId() == PLX_VENDOR_ID
                && getFamilies().containsKey(Integer.toHexString(id).toUpperCase());
    }

    /**
     * True when an EEPROM image gives the target's device id.
     */
    public static boolean CheckEepromMatchesTargetDeviceId(PdeDeviceKey imageKey, PdeDeviceKey targetKey) {
        return imageKey.getPciDeviceId() == targetKey.getPciDeviceId();
    }

    /**
     * True when an EEPROM image gives the target's revision.
     */
    public static boolean CheckEepromMatchesTargetRevision(PdeDeviceKey imageKey, PdeDeviceKey targetKey) {
        return imageKey.getPciRevision() == targetKey.getPciRevision();
    }

    /**
     * True when the target's EEPROM holds as many register records as its header counts, so that
     * its images have no fixed size: the switch families from Deneb on.
     */
    public static boolean EepromForTargetHasVariableSize(PdeDeviceKey targetKey) {
        return targetKey.getDeviceFamily().ordinal() >= PdeDevice.PdeDeviceFamily.DenebDeviceFamily.ordinal();
    }

    /**
     * True for the families whose EEPROM keeps a CRC of its contents after them.
     */
    public static boolean EepromForTargetHasCrc(PdeDeviceKey targetKey) {
        switch (targetKey.getDeviceFamily()) {
        case Draco2DeviceFamily:
        case CapellaDeviceFamily:
        case Capella2DeviceFamily:
            return true;
        default:
            return false;
        }
    }
}
