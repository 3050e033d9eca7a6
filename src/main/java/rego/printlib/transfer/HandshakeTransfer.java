/*
 * Sends the payload after a framed handshake. queryStatus announces the total length and the local
 * time in a command-1 packet, then maps the first body byte of the reply to a status. Depending on
 * that status, send may make a confirmation exchange and query again. It then writes a command-32
 * header from PacketCodec.buildPartialPacket, followed by the raw payload bytes. Finally it waits
 * for up to eight reply packets. Replies are assembled by waitAnswer in the shared 64-byte
 * response_buffer, which each call refills from offset 0.
 */
package rego.printlib.transfer;

import java.util.ArrayList;
import java.util.Date;

import rego.printlib.printdeviceorganizer.interacion.PrinterChannel;

public final class HandshakeTransfer extends PayloadTransfer {
    /**
     * Holds raw reply bytes, so a reply longer than 64 bytes cannot be assembled.
     */
    private byte[] response_buffer;

    public HandshakeTransfer(PrinterChannel link, ArrayList payload_list) {
        super(link, payload_list);
        this.response_buffer = new byte[64];
    }

    /**
     * Reads repeatedly, appending to response_buffer, until PacketCodec.parsePacket accepts the
     * bytes so far. A parse exception means the packet is still incomplete, so it sleeps 200 ms
     * and reads again. Returns the packet body, or null when a read returns 0 before a full packet
     * arrives.
     */
    private byte[] waitAnswer() {
        int cb = 0;
        byte[] pkt = null;
        while (true) {
            byte[] part = new byte[this.response_buffer.length - cb];
            int ret = this.link.read(part, part.length);
            if (ret == 0) {
                break;
            }
            System.arraycopy(part, 0, this.response_buffer, cb, ret);
            cb += ret;
            try {
                pkt = PacketCodec.parsePacket(this.response_buffer, cb);
                break;
            } catch (Exception e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return pkt;
    }

    /**
     * Returns 0 on a failed write, no reply, or a first body byte outside 0–3; otherwise it
     * returns that byte plus 1.
     */
    private int queryStatus(int length) {
        byte[] info_data = new byte[11];
        // Bytes 0–3 carry the length low byte first. Bytes 4–9 come from java.util.Date fields, so
        // the year is years since 1900 and the month is 0-based, each cut to one byte.
        info_data[0] = (byte) length;
        info_data[1] = (byte) (length >> 8);
        info_data[2] = (byte) (length >> 16);
        info_data[3] = (byte) (length >>> 24);
        Date date = new Date(System.currentTimeMillis());
        info_data[4] = (byte) date.getYear();
        info_data[5] = (byte) date.getMonth();
        info_data[6] = (byte) date.getDate();
        info_data[7] = (byte) date.getHours();
        info_data[8] = (byte) date.getMinutes();
        info_data[9] = (byte) date.getSeconds();
        info_data[10] = (byte) (date.getSeconds() >> 8);
        byte[] info = PacketCodec.buildPacket((byte) 1, info_data.length, 0, info_data);
        int ret = this.link.write(info, 0, info.length);
        if (ret != info.length) {
            return 0;
        }
        byte[] resp = waitAnswer();
        if (resp == null) {
            return 0;
        }
        int status = 0;
        switch (resp[0]) {
            case 0:
                status = 1;
                break;
            case 1:
                status = 2;
                break;
            case 2:
                status = 3;
                break;
            case 3:
                status = 4;
                break;
        }
        return status;
    }

    /**
     * Returns totalLength on a reply whose body starts with 3, and 0 on any failure or refusal. It
     * returns 3 if all eight replies start with body byte 2.
     */
    @Override
    public final int send(int reserved) {
        // Status 1 goes straight to the upload, while 0, 2 and 3 stop with 0. Status 4 first needs
        // the confirmation exchange below.
        switch (this.queryStatus(this.totalLength)) {
            case 0: {
                return 0;
            }
            case 1:
                break;
            case 2: 
            case 3: {
                return 0;
            }
            case 4: {
                int answer;
                // Sends command 1 with a single zero byte. A reply body starting with 0 leads to a
                // fresh queryStatus, which must return 1 for the upload to proceed; any other
                // outcome returns 0.
                byte[] param = new byte[]{0};
                byte[] packet = PacketCodec.buildPacket((byte)1, param.length, 0, param);
                int status = this.link.write(packet, 0, packet.length);
                if (status != packet.length) {
                    answer = 0;
                } else {
                    byte[] resp = this.waitAnswer();
                    if (resp == null) {
                        answer = 0;
                    } else {
                        switch (resp[0]) {
                            case 0: {
                                answer = 2;
                                break;
                            }
                            case 1: {
                                answer = 1;
                                break;
                            }
                            default: {
                                answer = 0;
                            }
                        }
                    }
                }
                switch (answer) {
                    case 0: 
                    case 1: {
                        return 0;
                    }
                    case 2: {
                        if (this.queryStatus(this.totalLength) == 1) break;
                        return 0;
                    }
                }
                break;
            }
            default: 
                break;
        }
        byte[] payload = this.data;
        // The header's checksum covers the whole payload, but the payload bytes go out in a second
        // write. Both writes must complete in full, or send returns 0.
        byte[] header = PacketCodec.buildPartialPacket((byte)32, this.totalLength, 1, payload, 0);
        int written;
        if (this.link.write(header, 0, header.length) != header.length) {
            written = 0;
        } else {
            written = (this.link.write(payload, 0, this.totalLength) == this.totalLength) ? 1 : 0;
        }
        if (written != 1) {
            return 0;
        }
        int result = written;
        // Each pass waits for one reply. A body starting with 0 or 1, an unknown first byte, or no
        // reply ends with 0; byte 3 ends with totalLength; byte 2 waits for another reply.
        for (int i = 0; i < 8; ++i) {
            // polling with an explicit status request is switched off
            boolean poll = false;
            int answer = 0;
            byte[] request = poll ? PacketCodec.buildPacket((byte)4, 0, 0, null) : null;
            if (poll && (answer = this.link.write(request, 0, request.length)) != request.length) {
                answer = 0;
            } else {
                byte[] resp = this.waitAnswer();
                if (resp == null) {
                    answer = 0;
                } else {
                    switch (resp[0]) {
                        case 0: {
                            answer = 1;
                            break;
                        }
                        case 1: {
                            answer = 2;
                            break;
                        }
                        case 2: {
                            answer = 3;
                            break;
                        }
                        case 3: {
                            answer = 4;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            result = answer;
            if (answer == 0 || answer == 1 || answer == 2) {
                result = 0;
                break;
            }
            if (answer == 4) {
                result = this.totalLength;
                break;
            }
        }
        return result;
    }
}
