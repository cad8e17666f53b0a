// Stand-in for the printer maker's SDK (com.posbank.printer), which no registry serves:
// a printer found by PrinterManager.
package com.posbank.printer;

public class PrinterDevice {
    private final int deviceType;
    private final Object deviceContext;
    private final String model;

    PrinterDevice(int deviceType, Object deviceContext, String model) {
        this.deviceType = deviceType;
        this.deviceContext = deviceContext;
        this.model = model;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /** The UsbDevice of a USB printer. */
    public Object getDeviceContext() {
        return deviceContext;
    }

    public String getModel() {
        return model;
    }
}
