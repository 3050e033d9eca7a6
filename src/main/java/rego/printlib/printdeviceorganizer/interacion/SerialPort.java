package rego.printlib.printdeviceorganizer.interacion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Channel over a serial device node, opened through the native "serialportprinter" library loaded
 * below.
 */
public class SerialPort extends PrinterChannel
{
    /*#######################################################################################*/

    /*! Native prototype and type declarations */
    private static native FileDescriptor open(String path, int baudrate, int flags);
    private static native void close();
    static { System.loadLibrary("serialportprinter"); }

    /*#######################################################################################*/

    @Override
    public final boolean isConnected() {
        return connected;
    }

    /*! Connects to the device and opens its streams (!Note device input string
     * is expected to have "*device*:*baudrate*", if another params
     * are specified function behavior is undefined!*/
    @Override
    public final int connect(String params) {
        this.connected = false;

        String[] p;
        if ((p = params.split(":")) == null) {
            return 0;
        }

        File device = new File(p[0]);
        // Example: "/dev/ttyS1:9600" gives device /dev/ttyS1 and baudrate 9600. A missing or
        // non-numeric baudrate throws out of connect.
        int baudrate = Integer.parseInt(p[1].trim());
        // An inaccessible node is made readable and writable through su. This needs a rooted
        // device, and failure throws SecurityException instead of returning 0.
        if (!device.canRead() || !device.canWrite())
        {
            /*! Ask su to make the device node accessible */
            try
            {
                Process su;
                su = Runtime.getRuntime().exec("/system/bin/su");

                // The path is quoted so spaces or quotes stay one argument; "exit" ends the su
                // shell so waitFor can return.
                String cmd = "chmod 777 " + shellQuote(device.getAbsolutePath()) + "\n" + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                // Success requires both a zero exit code and the node actually being accessible
                // afterwards.
                if ((su.waitFor() != 0) || (!device.canRead() || !device.canWrite()))
                {
                    throw new SecurityException();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new SecurityException();
            }
        }

        //Native "open" method invoking.
        FileDescriptor descriptor;
        // A null descriptor from the native open means the port could not be opened.
        if ((descriptor = SerialPort.open(device.getAbsolutePath(), baudrate, 0)) == null) {
            return 0;
        }

        // Both streams share one descriptor.
        input = new FileInputStream(descriptor);
        output = new FileOutputStream(descriptor);
        this.connected = true;

        return 1;
    }

    /*! Wraps a value in single quotes so the shell takes it as one literal word */
    private static String shellQuote(String value) {
        // Example: a'b becomes 'a'\''b'. The embedded quote closes the literal, is escaped, and
        // the literal reopens.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /*! Closes the native port and marks the channel as disconnected */
    @Override
    public final int disconnect() {
        SerialPort.close();
        this.connected = false;

        return 1;
    }

    @Override
    public final int write(byte[] data, int start, int length)
    {
        int successfullyWritten = 0;
        // Writes only while connected; otherwise 0 is returned.
        if (this.connected) {
            /*! Simply writing the output stream */
            try
            {
                output.write(data, start, length);
                successfullyWritten = length;
            }
            catch (IOException e) {
                e.printStackTrace();
                successfullyWritten = 0;
            }
        }

        return successfullyWritten;
    }

    @Override
    public final int read(byte[] data, int length) {
        int actualNumberOfBytes, available;
        actualNumberOfBytes = available = 0;

        try {
            int i = 0;
            // Waits up to 10 x 100 ms, about 1 s, for data; returns 0 if none arrives. Then it
            // does one read into the start of data.
            while (((available = input.available()) == 0) && (i < 10))
            {
                Thread.sleep(100);
                i++;
            }

            if (available == 0) {
                return actualNumberOfBytes;
            }

            /*! A single read of whatever has arrived */
            int read = input.read(data, actualNumberOfBytes, length - actualNumberOfBytes);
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
}
