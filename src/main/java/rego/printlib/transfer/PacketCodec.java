/*
 * Builds and parses the framed packets exchanged with the printer. A frame has a 16-byte header:
 * the fixed HEADER, a command byte, a 24-bit little-endian body length, two more bytes and a
 * 16-bit little-endian checksum, then the body. buildPacket and buildPartialPacket log each frame
 * they return. parsePacket extracts the body or throws, and HandshakeTransfer uses that exception
 * to wait for more bytes.
 */
package rego.printlib.transfer;

import lib.util.hex.HexUtil;

import android.util.Log;

import java.util.ArrayList;

public final class PacketCodec {
  // 8-byte packet header
  private static final byte[] HEADER = HexUtil.hexToBytes("5AA525255750531A");
  
  /**
   * The checksum is the byte sum of header bytes 0–13 plus every body byte, cut to 16 bits. For
   * command 32 the body is counted but left as zeros in the packet, because the caller sends it
   * separately. param_data may be null only when param_len is 0, and timeout is not used.
   */
  public static byte[] buildPacket(byte command, int param_len, int timeout, byte[] param_data) {
    byte[] packet = new byte[16 + param_len];
    for (int i = 0; i < HEADER.length; i++)
      packet[i] = HEADER[i]; 
    packet[8] = command;
    packet[9] = (byte)param_len;
    packet[10] = (byte)(param_len >> 8);
    packet[11] = (byte)(param_len >> 16);
    packet[12] = 0;
    packet[13] = (byte)(param_len >> 8);
    int checksum = 0;
    int j;
    for (j = 0; j < 14; j++)
      checksum += packet[j] & 0xFF; 
    for (j = 0; j < param_len; j++) {
      checksum += param_data[j] & 0xFF;
      if (command != 32)
        packet[16 + j] = param_data[j]; 
    } 
    packet[14] = (byte)checksum;
    packet[15] = (byte)(checksum >> 8);
    Log.d("REGOLIB", "Send: " + HexUtil.bytesToHex(packet, packet.length));
    return packet;
  }
  
  /**
   * Always writes command 32 whatever command is passed, and puts timeout in byte 12. The checksum
   * counts param_data from index skip up to param_len.
   */
  public static byte[] buildPartialPacket(byte command, int param_len, int timeout, byte[] param_data, int skip) {
    byte[] info = new byte[16];
    int i = 0;
    for (i = 0; i < HEADER.length; i++)
      info[i] = HEADER[i]; 
    info[8] = 32;
    info[9] = (byte)param_len;
    info[10] = (byte)(param_len >> 8);
    info[11] = (byte)(param_len >> 16);
    info[12] = (byte)timeout;
    info[13] = (byte)(param_len >> 8);
    int checksum = 0;
    int j;
    for (j = 0; j < 14; j++)
      checksum += info[j] & 0xFF; 
    for (j = skip; j < param_len; j++)
      checksum += param_data[j] & 0xFF; 
    info[14] = (byte)checksum;
    info[15] = (byte)(checksum >> 8);
    Log.d("REGOLIB", "Send: " + HexUtil.bytesToHex(info, info.length));
    return info;
  }
  
  /**
   * Throws IllegalStateException when fewer than 16 bytes are present, when HEADER does not match,
   * or when the declared body is not yet fully buffered. Otherwise it returns a copy of the body,
   * which may be empty.
   */
  public static byte[] parsePacket(byte[] buffer, int read_len) {
    ArrayList list = new ArrayList();
    int cb = 0;
    byte[] data = null;
    Log.d("REGOLIB", "Recv: " + HexUtil.bytesToHex(buffer, read_len));
    try {
      if (read_len < 16)
        throw new Exception(); 
      int i;
      for (i = 0; i < 8; i++) {
        if (HEADER[i] != buffer[i])
          throw new Exception(); 
      } 
      int length = buffer[9] & 0xFF | (buffer[10] & 0xFF) << 8 | (buffer[11] & 0xFF) << 16;
      if (read_len < 16 + length)
        throw new Exception();
      data = new byte[length];
      i = 16;
      int index = 0;
      while (i < 16 + length) {
        data[index] = buffer[i];
        i++;
        index++;
      } 
      list.add(data);
      cb += index;
    } catch (Throwable throwable) {
      throw new IllegalStateException(throwable);
    }
    if (list.size() > 1) {
      data = new byte[cb];
      cb = 0;
      for (byte[] part : (ArrayList<byte[]>)list) {
        for (int i = 0; i < part.length; i++)
          data[cb++] = part[i]; 
      } 
    } 
    return data;
  }
}
