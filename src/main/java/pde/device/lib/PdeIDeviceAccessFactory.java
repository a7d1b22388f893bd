/*
 * Chooses the reader or writer for each kind of device access. getDeviceWriter maps an access type
 * and a form to a writer. The DB and BIN cases build file objects at once, and the EEPROM case
 * builds the device writer. The TXT, probe-config and eye-diagram cases return anonymous writers
 * that capture the file name and form and do nothing until writeDevice is called. getDeviceReader
 * picks a reader from a file's extension. Any type or form combination that is not handled raises
 * PdeUnsupportedException.
 */
package pde.device.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import pde.controls.PecEepromEditorForm;
import pde.controls.PecProbeModeSettings;
import pde.controls.PecUserFormControl;
import pde.utilities.PdeCommons;
import pde.utilities.PdeUnsupportedException;

/**
 * Hands out the readers and writers of each kind of device access.
 */
public class PdeIDeviceAccessFactory {

    /**
     * The writer that saves a form's device in the given kind of file.
     */
    public static IDeviceAccess.IDeviceWriter getDeviceWriter(IDeviceAccess.PdeDeviceAccessType type, final String fileName,
            final PecUserFormControl form) throws PdeUnsupportedException {
        switch (type) {
        case DB:
            // The DB file is built from the form's device key, its operation and its register
            // walkers.
            return new PdeDbDeviceFile(fileName, form.getDeviceProxy().getKey(), form.getDeviceOperation(), form.getRegWalkerList());
        case TXT:
            return new IDeviceAccess.IDeviceWriter() {
                public void writeDevice() throws Exception {
                    Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
                    try {
                        // Each element of the form's dump becomes one UTF-8 line, ended by
                        // PdeCommons.NEWLINE.
                        for (Object line : form.dumpData()) {
                            writer.write(line + PdeCommons.NEWLINE);
                        }
                    } finally {
                        // Closing in finally releases the file even when dumpData or a write
                        // throws.
                        writer.close();
                    }
                }
            };
        case CFG_PROBE_MODE:
            // Only the probe mode settings form can save a probe config, so any other form falls
            // through to the exception below.
            if (form instanceof PecProbeModeSettings) {
                return new IDeviceAccess.IDeviceWriter() {
                    public void writeDevice() throws Exception {
                        ((PecProbeModeSettings) form).SaveProbeConfig(fileName);
                    }
                };
            }
            throw new PdeUnsupportedException("Saving as " + type + " is not supported by this form.");
        case EYE_DIAGRAM:
            return new IDeviceAccess.IDeviceWriter() {
                public void writeDevice() throws Exception {
                    PdeEyeDiagramWriter writer = new PdeEyeDiagramWriter(fileName);
                    // The proxy is null for eye data opened from a file, so no device is passed
                    // then. On failure openDevice logs and closes the stream itself, so
                    // writeDevice returns normally without throwing.
                    if (writer.openDevice(form.getDeviceProxy() == null ? null : form.getDeviceProxy().getDevice(), form.dumpData()) == IDeviceAccess.PdeDeviceAccessStatus.SUCESS) {
                        writer.closeDevice();
                    }
                }
            };
        case BIN:
        case EEPROM:
            if (form instanceof PecEepromEditorForm) {
                PdeDevice device = form.getDeviceProxy().getDevice();
                ((PecEepromEditorForm) form).storeEepromImage(device);
                return (type == IDeviceAccess.PdeDeviceAccessType.BIN) ? new PdeBinDeviceFile(fileName, device.getAddressMap())
                        : getEepromBinDeviceWriter(form.getDeviceProxy());
            }
            throw new PdeUnsupportedException("Saving as " + type + " is not supported by this form.");
        default:
            throw new PdeUnsupportedException("Saving as " + type + " is not supported by this form.");
        }
    }

    /**
     * The reader of a file, chosen by its extension.
     */
    public static IDeviceAccess.IDeviceReader getDeviceReader(String fileName) throws Exception {
        String name = new File(fileName).getName();
        // Taking the extension from File.getName keeps dots in folder names out of it. With no
        // dot, lastIndexOf gives -1, so the whole name is used: "run.eye" gives "eye", while
        // "readme" gives "readme".
        String extension = name.substring(name.lastIndexOf('.') + 1);
        IDeviceAccess.PdeDeviceAccessType type = IDeviceAccess.PdeDeviceAccessType.getTypeByFileExtension(extension);
        if (type == IDeviceAccess.PdeDeviceAccessType.DB) {
            return new PdeDbDeviceFile(fileName);
        } else if (type == IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM) {
            return new PdeEyeDiagramReader(fileName);
        }
        if (type == IDeviceAccess.PdeDeviceAccessType.CFG_PROBE_MODE) {
            return new PdeProbeCfgFile(fileName);
        }
        if (type == IDeviceAccess.PdeDeviceAccessType.BIN) {
            // A BIN file opened this way has no target key, and -1 reads all of it.
            return new PdeBinDeviceFile(fileName, null, -1);
        }
        // Every other extension ends here, including types that can only be written.
        throw new PdeUnsupportedException("Files of type ." + extension + " cannot be opened.");
    }

    /**
     * The reader of an EEPROM image file for a target device; of the file, size bytes are read,
     * or all of it for -1.
     */
    public static IDeviceAccess.IDeviceReader getBinDeviceReader(String fileName, PdeDeviceKey target, int size) throws Exception {
        return new PdeBinDeviceFile(fileName, target, size);
    }

    /**
     * The writer of the EEPROM image loaded for a device into the device's EEPROM.
     */
    public static IDeviceAccess.IDeviceWriter getEepromBinDeviceWriter(PdeDeviceProxy proxy) {
        return new PdeEepromBinDeviceWriter(proxy);
    }
}
