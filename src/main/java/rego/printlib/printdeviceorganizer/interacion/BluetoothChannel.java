package rego.printlib.printdeviceorganizer.interacion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

/*!
 * Channel for Bluetooth printers. The printer is looked up among the bonded
 * devices by name or address and reached over an RFCOMM (SPP) socket.
 */
public final class BluetoothChannel extends PrinterChannel
{
    /**
     * Standard Serial Port Profile UUID; the RFCOMM socket is created against this service record,
     * so the printer must expose SPP.
     */
    private static final UUID sppUuid =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /*! Device basic info in order to establish connection */
    private BluetoothDevice device;
    private BluetoothSocket socket;

    /*! Default bluetooth adapter */
    private static BluetoothAdapter adapter = null;

    /*! Simple print device object constructor */
    public BluetoothChannel() {
        super();
        connected = false;
        // Called for its side effect: it caches the default adapter in the static field that
        // connect reads; the enabled result is discarded.
        isAdapterEnabled();
    }

    @Override
    public final boolean isConnected() {
        return connected;
    }

    /*!
     * Is bluetooth adapter working function. We need this function to establish if
     * we can use the Bluetooth hardware program or we cant do anything about it.
     */
    private static boolean isAdapterEnabled() {
        // The adapter is looked up once and shared by all instances, since the field is static.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        if ((adapter != null) && (adapter.isEnabled())) {
            return true;
        }
        return false;
    }

    /*! Connects to the device over an RFCOMM socket */
    @Override
    public final int connect(String name_or_addr) {
        // An already connected channel reports success without opening a second socket.
        if (connected)
        {
            return 1;
        }

        int result = 0;
        String mac = null;

        /*! Look the device up among the bonded ones by name or address */
        try {
            if (adapter != null) {
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if (bondedDevices.size() > 0)
                {
                    Iterator<BluetoothDevice> dIt = bondedDevices.iterator();
                    while (dIt.hasNext())
                    {
                        BluetoothDevice curr = dIt.next();
                        // The name is compared from name_or_addr's side, so a bonded device with a
                        // null name does not throw here. The first match wins.
                        if ((name_or_addr.equalsIgnoreCase(curr.getName()) ||
                            (curr.getAddress().equalsIgnoreCase(name_or_addr))) )
                        {
                            mac = curr.getAddress();
                            break;
                        }
                    }
                }
            }
            // No bonded device matched. The IOException is caught below and connect returns 0.
            if (mac == null) {
                throw new IOException();
            }

            if (!isAdapterEnabled())
            {
                throw new IOException();
            }

            device = adapter.getRemoteDevice(mac);
            socket = device.createRfcommSocketToServiceRecord(sppUuid);
            result = 1;
        }
        catch (IllegalArgumentException e) {}
        catch (IOException e) {}
        finally
        {
            // Discovery is cancelled before connecting because an ongoing scan slows down or
            // breaks RFCOMM connections.
            if (adapter != null)
                adapter.cancelDiscovery();
            // result is 1 only when the socket was created, so socket is non-null inside this
            // block.
            if (result != 0)
            {
                try
                {
                    socket.connect();
                    input = socket.getInputStream();
                    output = socket.getOutputStream();

                    connected = true;
                }
                catch (IOException e)
                {
                    // A failed connect returns 0 and closes the socket; a close failure is
                    // ignored.
                    result = 0;
                    try { socket.close(); } catch (IOException closeError) {}
                }
            }
        }

        return result;
    }

    @Override
    public final int disconnect() {
        final int success = 1;
        try {
            // Disconnecting an unconnected channel still returns 1.
            if (connected)
            {
                socket.close();
                connected = false;
            }
        }
        catch (IOException e)
        {
            return 0;
        }
        return success;
    }

    /*! Sends data to the print device */
    @Override
    public final int write(byte[] data, int start, int length)
    {
        int result = 0;
        try {
            output.write(data, start, length);
            result = length;
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        }

        return result;
    }

    /*! Reads data from the print device to the buffer */
    @Override
    public final int read(byte[] data, int remaining) {
        int actualNumberOfBytes, available;
        actualNumberOfBytes = available = 0;

        try {
            int i = 0;
            // Waits up to 10 x 100 ms, about 1 s, for data to arrive; returns 0 if none does.
            while (((available = input.available()) == 0) && (i < 10))
            {
                Thread.sleep(100);
                i++;
            }

            if (available == 0) {
                return actualNumberOfBytes;
            }

            /*! A single read of whatever has arrived */
            int read = input.read(data, actualNumberOfBytes, remaining - actualNumberOfBytes);
            actualNumberOfBytes += read;
        }
        catch (IOException e) {
            actualNumberOfBytes = 0;
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            actualNumberOfBytes = 0;
        }

        return actualNumberOfBytes;
    }

        /*! Returns a list of bonded (paired) bluetooth devices */
    public static ArrayList listPairedDevices() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        ArrayList result = new ArrayList();

        if (bluetooth != null) {
            Set<BluetoothDevice> devices = bluetooth.getBondedDevices();
            for (BluetoothDevice device: devices)
            {
                // One entry per bonded device, formatted as "name,address;"; a device without a
                // name gives "null,address;".
                String concatedListItem = device.getName() + "," + device.getAddress() + ";";
                result.add(concatedListItem);
            }
        }

        return result;
    }
 }
