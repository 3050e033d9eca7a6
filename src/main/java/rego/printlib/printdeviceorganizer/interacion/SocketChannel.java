/*
 * Network transport for printers. connect hands the address to a background SocketConnectThread,
 * which opens a TCP socket and sets the socket, the streams and the connected flag on this object
 * while the caller polls that flag. Once connected, each write is flushed at once, and each read
 * waits briefly for data before doing a single read.
 */
package rego.printlib.printdeviceorganizer.interacion;

import java.io.IOException;
import java.net.Socket;

public final class SocketChannel extends PrinterChannel
{
    public String address;
    /**
     * Package-private so SocketConnectThread can assign it.
     */
    Socket socket;
    private SocketConnectThread connectThread;

  /* Simple constructor for the socket object */
    public SocketChannel() {
         super();
         super.connected = false;
    }

    @Override
    public final boolean isConnected() {
        return super.connected;
    }

    @Override
    public final int connect(String address) {
        this.address = address;
        connectThread = new SocketConnectThread(this);
        connectThread.start();

        // Polls 100 times at 50 ms, about 5 seconds, which matches the thread's 5000 ms connect
        // timeout. Returns 0 if the flag has not become true in that window.
        int cntr = 0;
        while (cntr < 100) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (super.connected) {
                return 1;
            }

            cntr++;
        }

        return 0;
    }

    @Override
    public final int disconnect() {
        int result = 1;

        // Closes the output, then the input, then the socket. If any close throws, the later steps
        // are skipped, connected stays true and 0 is returned.
        try {
            output.close();
            input.close();
            socket.close();
            address = null;
            super.connected = false;

        } catch (IOException e) {
            result = 0;
        }

        return result;
    }

    @Override
    public final int write(byte[] data, int start, int length)
    {
        try {
            output.write(data, start, length);
            output.flush();
            return length;
        }
        catch (IOException e) {
            return 0;
        }
    }

    @Override
    public final int read(byte[] data, int length) {
        int actualNumberOfBytes, available;
        actualNumberOfBytes = available = 0;

        try {
            int i = 0;
            // Waits up to ten 100 ms polls, about one second, for bytes to arrive; if none do, 0
            // is returned.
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
