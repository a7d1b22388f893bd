package pde.device.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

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
            return new PdeDbDeviceFile(fileName, form.getDeviceProxy().getKey(), form.getDeviceOperation(), form.getRegWalkerList());
        case TXT:
            return new IDeviceAccess.IDeviceWriter() {
                public void writeDevice() throws Exception {
                    Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
                    try {
                        for (Object line : form.dumpData()) {
                            writer.write(line + PdeCommons.NEWLINE);
                        }
                    } finally {
                        writer.close();
                    }
                }
            };
        case CFG_PROBE_MODE:
            if (form instanceof PecProbeModeSettings) {
                return new IDeviceAccess.IDeviceWriter() {
                    public void writeDevice() {
                        ((PecProbeModeSettings) form).SaveProbeConfig(fileName);
                    }
                };
            }
            throw new PdeUnsupportedException("Saving as " + type + " is not supported by this form.");
        case EYE_DIAGRAM:
            return new IDeviceAccess.IDeviceWriter() {
                public void writeDevice() throws Exception {
                    PdeEyeDiagramWriter writer = new PdeEyeDiagramWriter(fileName);
                    if (writer.openDevice(form.getDeviceProxy().getDevice(), form.dumpData()) == IDeviceAccess.PdeDeviceAccessStatus.SUCESS) {
                        writer.closeDevice();
                    }
                }
            };
        default:
            throw new PdeUnsupportedException("Saving as " + type + " is not supported by this form.");
        }
    }

    /**
     * The reader of a file, chosen by its extension.
     */
    public static IDeviceAccess.IDeviceReader getDeviceReader(String fileName) throws Exception {
        String name = new File(fileName).getName();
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
        throw new PdeUnsupportedException("Files of type ." + extension + " cannot be opened.");
    }
}
