package pde.manager;

/**
 * The operations PDE offers. The description is the title of the tab the operation opens, so
 * every description is distinct.
 */
public enum DeviceOperations {
    TreeView("Tree View"),
    RegistersPciConfiguration("PCI/PCIe Config-Registers"),
    RegistersMemoryMapped("MemoryMapped-Registers"),
    EepromEditor("EEPROM-Editor"),
    EepromConfiguration("EEPROM Configuration"),
    EepromHexDump("EEPROM Hex Dump"),
    SerdesEyeWidth("Serdes Eye Width"),
    Exerciser("PLX GenMon"),
    AHBMemoryMappedInterface("AHB MemoryMapped-Interface"),
    EqStatus("Eq Status"),
    ConfigureProbeMode("Configure Probe Mode"),
    GlobalErrorMon("Global Error Monitor"),
    SearchRemoteDevices("Find Remote Devices"),
    ProgramEeprom("Program EEPROM");

    private final String operationDescription;

    DeviceOperations(String operationDescription) {
        this.operationDescription = operationDescription;
    }

    public String getOperationDescription() {
        return operationDescription;
    }
}
