// Stand-in for the printer maker's SDK (com.posbank.printer), which no registry serves:
// finds the USB devices that Android's UsbManager lists and connects to them.
package com.posbank.printer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.HashMap;

public class PrinterManager {
    private static final int DEVICE_TYPE_USB = 4;
    private static final int MESSAGE_DISCOVERY_STARTED = 62;
    private static final int MESSAGE_DISCOVERY_FINISHED = 79;

    private final Context context;
    private final Handler handler;
    private final HashMap<String, PrinterDevice> deviceList = new HashMap<>();

    public PrinterManager(Context context, Handler handler, Object unused) {
        this.context = context;
        this.handler = handler;
    }

    /** Lists the printers of the given type; only USB is stood in for. */
    public void startDiscovery(int deviceType) {
        handler.obtainMessage(MESSAGE_DISCOVERY_STARTED).sendToTarget();
        deviceList.clear();
        if (deviceType == DEVICE_TYPE_USB) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                deviceList.put(usbDevice.getDeviceName(),
                        new PrinterDevice(DEVICE_TYPE_USB, usbDevice, usbDevice.getProductName()));
            }
        }
        handler.obtainMessage(MESSAGE_DISCOVERY_FINISHED).sendToTarget();
    }

    public HashMap<String, PrinterDevice> getDeviceList() {
        return deviceList;
    }

    /** Like opening a USB device on Android, fails without the user's permission. */
    public Printer connectDevice(PrinterDevice device) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission((UsbDevice) device.getDeviceContext())) {
            throw new SecurityException("No permission for USB device " + device.getModel());
        }
        return new Printer(device);
    }
}
