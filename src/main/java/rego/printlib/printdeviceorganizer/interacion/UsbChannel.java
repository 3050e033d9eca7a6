/*
 * USB transport for printers. connect picks the first attached device whose vendor/product pair
 * PrinterModels accepts, opens it only if permission is already granted, and claims the first
 * interface that opens, keeping its IN and OUT endpoints. write sends bulk transfers in chunks of
 * up to 50 bytes, and read sends a vendor control request before collecting bulk replies.
 * PrinterManager.context must be set before connect, because the USB service is looked up through
 * it.
 */
package rego.printlib.printdeviceorganizer.interacion;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

import rego.printlib.printdeviceorganizer.device.PrinterManager;

public final class UsbChannel extends PrinterChannel
{
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Passed to claimInterface so that the kernel driver is detached from the interface if it
     * holds it.
     */
    private boolean forceClaim = true;
    private UsbDeviceConnection connection;

    @Override
    public final boolean isConnected() {
        return connected;
    }

    @Override
    public final int connect(String params)
    {
        boolean success = false;
        // params is not used; the device is chosen only by its vendor and product ids.
        usbManager = (UsbManager) PrinterManager.context.getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            return 0;
        }

        HashMap deviceList = usbManager.getDeviceList();
        boolean check = false;
        if(!deviceList.isEmpty()){
            Iterator deviceIterator = deviceList.values().iterator();
            while(deviceIterator.hasNext()){
                UsbDevice device = (UsbDevice)deviceIterator.next();
                if(PrinterModels.isSupported(device.getVendorId(), device.getProductId())){
                    if (check == false) {
                        usbDevice = device;
                        check = true;
                        break;
                    }
                }
            }
        }

        if (check) {
            // If permission has not already been granted, no request is made and 0 is returned.
            if (usbManager.hasPermission(usbDevice)) {
                success = connect(usbDevice);
                connected = success;
            }
        }
        else {
            return 0;
        }

        if (success) {
            return 1;
        }
        else {
            return 0;
        }
    }

    private boolean connect(UsbDevice usbDevice) {
            boolean success = false;
            if (usbDevice != null) {
                int interfaceCount = usbDevice.getInterfaceCount();
                // For each interface, the last IN and last OUT endpoints found are kept. The
                // device is then opened, and the loop stops at the first interface for which
                // openDevice succeeds.
                for (int i = 0; i < interfaceCount; i++) {
                    UsbInterface usbInterface = usbDevice.getInterface(i);
                    int epCount = usbInterface.getEndpointCount();
                    for (int j = 0; j < epCount; j++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = endpoint;
                        }
                        else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            outEndpoint = endpoint;
                        }
                    }

                    connection = usbManager.openDevice(usbDevice);

                    if (connection != null) {
                        connection.claimInterface(usbInterface, forceClaim);
                        success = true;
                        connected = true;
                        break;
                    }
                }
            }
            return success;
    }

    @Override
    public final int disconnect() {
        boolean wasConnected = connected;
        connected = false;
        // connected is cleared first, so a call made when not connected, or before any connection
        // was opened, just returns 1.
        if ((connection == null) || (wasConnected == false)) {
            return 1;
        }

        // Releases every interface of the device, not only the claimed one, and then closes the
        // connection.
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            connection.releaseInterface(usbInterface);
        }
        connection.close();

        connected = false;
        return 1;
    }

    @Override
    public final int write(byte[] data, int start, int length)
    {
    /*! Data is sent in chunks of at most 50 bytes, so we track the actual
         * position reached. A failed or timed-out transfer stops the loop.
         **/
        int actualNumberOfBytes = start;
        // actualNumberOfBytes is an absolute index into data. For example, start 0 and length 120
        // send chunks of 50, 50 and 20 and return 120. If a transfer moves only 30 of 50 bytes,
        // the next chunk begins 30 bytes further on.
        int remaining = length;
        while (true) {
            int size = (remaining > 50) ?
                50 : remaining;
            int actualWrittenBytes;
            byte[] chunk = new byte[size];
            for (int i = actualNumberOfBytes; i < actualNumberOfBytes + size; i++){
                chunk[i - actualNumberOfBytes] = data[i];
            }
            actualWrittenBytes = connection.bulkTransfer
            (
                outEndpoint,
                chunk,
                size,
                1000
            );

            // A zero or negative transfer result ends the loop, and only the bytes sent before it
            // are counted.
            if (actualWrittenBytes <= 0) {
                break;
            }

            actualNumberOfBytes += actualWrittenBytes;
            if ((remaining -= actualWrittenBytes) == 0)
            {
                break;
            }
            try {
                // Pauses 3 ms between chunks; there is no pause after the last chunk.
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return actualNumberOfBytes - start;
    }

    @Override
    public final int read(byte[] data, int length) {
        /*! Temporary bulk transfer buffer */
        byte[] dataBuffer = new byte[length];
        int i = 0;
        int actualNumberOfBytes = 0;
        // Sends vendor IN request 3 with the requested length as value, index 0 and a 1 s timeout.
        // Its result is not checked, and whatever it places in data is overwritten from index 0 by
        // the bulk reads below.
        connection.controlTransfer
        (
            UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN,
            3,
            length,
            0,
            data,
            length,
            1000
        );
        try {
            // Gives the printer 100 ms before the bulk reads start.
            Thread.sleep(100);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        int actualReadBytes;
        // Appends each bulk reply after the bytes already gathered. The loop ends on -1 or once
        // exactly length bytes are collected, so a reply of 0 bytes keeps it looping.
        while (true)
        {
            actualReadBytes = connection.bulkTransfer(
                inEndpoint,
                dataBuffer,
                dataBuffer.length,
                1000
            );

            if (actualReadBytes == -1) {
                break;
            }
            else {
                i = 0;
                for (int rCntr = actualNumberOfBytes;
                     rCntr < actualNumberOfBytes + actualReadBytes; rCntr++)
                {
                    data[rCntr] = dataBuffer[i++];
                }
                actualNumberOfBytes += actualReadBytes;
                if (actualNumberOfBytes == length) {
                    break;
                }
            }
        }

        return actualNumberOfBytes;

    }
 }
