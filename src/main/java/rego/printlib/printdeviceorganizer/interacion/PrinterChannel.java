/*
 * Defines the contract that printer transports implement: connect using a transport-specific
 * string, write and read bytes, and disconnect. Subclasses fill in the shared streams and the
 * connected flag.
 */
package rego.printlib.printdeviceorganizer.interacion;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class PrinterChannel
{
    public abstract boolean isConnected();
    public abstract int connect(String params);
    public abstract int disconnect();
    public abstract int write(byte[] data, int start, int length);
    public abstract int read(byte[] data, int length);

    /*! Protected streams are intended to get access at subclasses level */
    protected InputStream input;
    protected OutputStream output;
    protected boolean connected;

}
