/*
 * A stand-in network printer, not a real one: the tests and the example start
 * it on 127.0.0.1 at a free port. It keeps every byte it receives and answers
 * what rego printlib asks of a printer: the status query (DLE EOT 1), the
 * RG-DT1 chunks (1F 00 ..) and the RG-DT2 packets (5A A5 25 25 57 50 53 1A ..),
 * keeping the page that those carry.
 */
package rego.printlib.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public final class StandInPrinter implements AutoCloseable {
    private static final byte[] DT2_HEADER = { 0x5A, (byte) 0xA5, 0x25, 0x25, 0x57, 0x50, 0x53, 0x1A };

    /*! What a test may set */
    public volatile boolean ready = true;       // status query: 12 when ready, else 1A
    public volatile int unfinishedChunk = 0;    // DT1: the unfinished job reported until told to finish it
    public volatile boolean refuse = false;     // DT1: chunks refused; DT2: answers error
    public volatile boolean busy = false;       // DT2: busy with a job that may be cancelled

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream page = new ByteArrayOutputStream();
    private volatile long lastByteAt = System.currentTimeMillis();

    public StandInPrinter() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    Thread session = new Thread(() -> serve(client));
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /*! "127.0.0.1:port", as CON_ConnectDevices takes it */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /*! Every byte received so far, once nothing more has come for 300 ms */
    public byte[] received() {
        settle();
        synchronized (received) {
            return received.toByteArray();
        }
    }

    /*! The page that the last DT1 or DT2 job carried */
    public byte[] page() {
        settle();
        synchronized (page) {
            return page.toByteArray();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void settle() {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - Math.max(lastByteAt, start) < 300 && System.currentTimeMillis() - start < 5000) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        byte[] buf = new byte[4096];
        int len = 0;
        int pos = 0;
        try (Socket socket = client) {
            socket.setSoTimeout(200);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            while (true) {
                boolean quiet = false;
                try {
                    if (len == buf.length)
                        buf = Arrays.copyOf(buf, buf.length * 2);
                    int n = in.read(buf, len, buf.length - len);
                    if (n < 0)
                        return;
                    synchronized (received) {
                        received.write(buf, len, n);
                    }
                    lastByteAt = System.currentTimeMillis();
                    len += n;
                } catch (SocketTimeoutException e) {
                    quiet = true;
                }
                while (pos < len) {
                    int used = answer(buf, pos, len, out);
                    if (used < 0 && !quiet)
                        break;          // wait for the rest of a command
                    pos += Math.max(used, 1);
                }
            }
        } catch (IOException e) {
        }
    }

    /*! Answers the command at pos: the bytes it takes, 0 for plain data, -1 while incomplete */
    private int answer(byte[] b, int pos, int len, OutputStream out) throws IOException {
        int have = len - pos;
        int first = b[pos] & 0xFF;
        if (first == 0x10) {
            if (have < 3)
                return -1;
            if (b[pos + 1] != 0x04 || b[pos + 2] != 0x01)
                return 0;
            out.write(ready ? 0x12 : 0x1A);
            return 3;
        }
        if (first == 0x1F) {
            if (have < 3)
                return -1;
            if (b[pos + 1] != 0)
                return 0;
            switch (b[pos + 2]) {
                case 0x14:          // 1F 00 14 00: any unfinished job? 1F 00 14 01: printed yet?
                    if (have < 4)
                        return -1;
                    if (b[pos + 3] == 0) {
                        synchronized (page) {
                            page.reset();
                        }
                        out.write(dt1Status(unfinishedChunk, unfinishedChunk >> 8));
                    } else {
                        out.write(dt1Status(2000 & 0xFF, 2000 >> 8));
                    }
                    return 4;
                case 0x13:          // 1F 00 13 n: finish chunk n
                    if (have < 5)
                        return -1;
                    unfinishedChunk = 0;
                    out.write(dt1Status(0, 0));
                    return 5;
                case 0x11:          // 1F 00 11 length chunk, then the data
                    if (have < 7)
                        return -1;
                    int length = word(b, pos + 3);
                    int chunk = word(b, pos + 5);
                    if (have < 7 + length)
                        return -1;
                    synchronized (page) {
                        byte[] sofar = page.toByteArray();
                        byte[] next = Arrays.copyOf(sofar, Math.max(sofar.length, (chunk - 1) * 300 + length));
                        System.arraycopy(b, pos + 7, next, (chunk - 1) * 300, length);
                        page.reset();
                        page.write(next, 0, next.length);
                    }
                    out.write(dt1Status(refuse ? 0 : 1, length, length >> 8));
                    return 7 + length;
                default:
                    return 0;
            }
        }
        if (first == 0x5A) {
            for (int i = 1; i < DT2_HEADER.length; i++) {
                if (i >= have)
                    return -1;
                if (b[pos + i] != DT2_HEADER[i])
                    return 0;
            }
            if (have < 16)
                return -1;
            int length = (b[pos + 9] & 0xFF) | (b[pos + 10] & 0xFF) << 8 | (b[pos + 11] & 0xFF) << 16;
            if (have < 16 + length)
                return -1;
            if (b[pos + 8] == 32) {         // the page header, then the page
                int sum = 0;
                for (int i = 0; i < 14; i++)
                    sum += b[pos + i] & 0xFF;
                for (int i = 0; i < length; i++)
                    sum += b[pos + 16 + i] & 0xFF;
                synchronized (page) {
                    page.reset();
                    page.write(b, pos + 16, length);
                }
                boolean whole = (sum & 0xFFFF) == word(b, pos + 14);
                out.write(dt2Answer(whole && !refuse ? 3 : 1));
            } else if (length == 1 && b[pos + 16] == 0) {   // cancel the job
                busy = false;
                out.write(dt2Answer(0));
            } else {                        // the page's length and date
                out.write(dt2Answer(refuse ? 1 : busy ? 3 : 0));
            }
            return 16 + length;
        }
        return 0;
    }

    private static int word(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    /*! 66 bytes: 0F 01 and the given ones */
    private static byte[] dt1Status(int... values) {
        byte[] status = new byte[66];
        status[0] = 0x0F;
        status[1] = 0x01;
        for (int i = 0; i < values.length; i++)
            status[2 + i] = (byte) values[i];
        return status;
    }

    private static byte[] dt2Answer(int code) {
        byte[] packet = Arrays.copyOf(DT2_HEADER, 17);
        packet[8] = 1;
        packet[9] = 1;
        packet[16] = (byte) code;
        int sum = code;
        for (int i = 0; i < 14; i++)
            sum += packet[i] & 0xFF;
        packet[14] = (byte) sum;
        packet[15] = (byte) (sum >> 8);
        return packet;
    }
}
