/*
 * Background worker that parses the owner's host:port string, opens a TCP socket to it and stores
 * the socket and its streams on the owning SocketChannel. Any failure ends the thread with the
 * owner's connected flag still false.
 */
package rego.printlib.printdeviceorganizer.interacion;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

final class SocketConnectThread extends Thread {
    private SocketChannel owner;

    SocketConnectThread(SocketChannel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        InetSocketAddress sockAddr = null;
        String ipAddr = owner.address;
        owner.connected = false;

        try {
            String stringAddr = null;
            String portString = null;
            int ip_port = 0;

            int idx = ipAddr.indexOf(':');
            if (idx == -1) {
                return;
            }
            stringAddr = ipAddr.substring(0, ipAddr.indexOf(':'));
            portString = ipAddr.substring(ipAddr.indexOf(':') + 1, ipAddr.length());
            ip_port = Integer.parseInt(portString);

            if ((stringAddr == null) || (portString == null)) {
                return;
            }

            sockAddr = new InetSocketAddress(stringAddr, ip_port);
            owner.socket = new Socket();
            // The connect attempt gives up after 5 s, and later reads on the socket time out after
            // 1 s.
            owner.socket.connect(sockAddr, 5000);
            owner.socket.setSoTimeout(1000);

            owner.output = owner.socket.getOutputStream();
            owner.input =  owner.socket.getInputStream();
            owner.address = ipAddr;
            // Set last, after the streams are assigned, because the owner's connect reports
            // success as soon as it sees this flag.
            owner.connected = true;
        }
        catch (SocketException e) {
            e.getMessage();
        }
        catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (UnknownHostException e) {
            e.getMessage();
        }
        catch (IOException e) {
            e.getMessage();
        }
    }

}
