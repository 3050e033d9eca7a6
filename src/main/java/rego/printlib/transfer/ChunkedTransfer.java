/*
 * Sends the joined payload to the printer in numbered 300-byte chunks, resuming where the printer
 * says an earlier transfer stopped. send first writes CMD_LOCK and reads a 66-byte status into
 * status_out. If that status reports a nonzero chunk, send writes a finish command and makes a
 * second lock query, whose answer sets the resume offset. Each chunk is a 7-byte header, then its
 * data, then a status read. A short acknowledgement makes send poll through wait_for_print_ready
 * before it goes on. The status, chunk and finish buffers are fields reused on every call, so
 * calls on one instance share them.
 */
package rego.printlib.transfer;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PrinterChannel;

public final class ChunkedTransfer extends PayloadTransfer {
  private byte[] CMD_LOCK = new byte[] { 31, 0, 20, 0 };
  
  private byte[] CMD_START = new byte[] { 31, 0, 20, 1 };
  
  private byte[] status_out = new byte[66];
  
  private byte[] chunk_out = new byte[7];
  
  private byte[] finish_out = new byte[5];
  
  public ChunkedTransfer(PrinterChannel link, ArrayList payload_list) {
    super(link, payload_list);
  }
  
  /**
   * Zeroes only the first 20 of the 66 status bytes before each read.
   */
  private void clear_out_status_buffer() {
    for (int i = 0; i < 20; i++)
      this.status_out[i] = 0; 
  }
  
  /**
   * Returns the little-endian 16-bit value in bytes 2 and 3 when bytes 0 and 1 are 15 and 1, and 0
   * otherwise; for example, bytes 0xD0 and 0x07 give 2000.
   */
  private int check_status_match() {
    int ret = 0;
    if (this.status_out[0] == 15 && this.status_out[1] == 1)
      ret = (this.status_out[2] & 0xFF) + ((this.status_out[3] & 0xFF) << 8); 
    return ret;
  }
  
  /**
   * Polls with CMD_START once a second and returns true when the reported value reaches 2000. It
   * returns false on a short write or read, or when the value fails to rise, which includes a
   * first reading of 0.
   */
  private boolean wait_for_print_ready() {
    boolean bWaitComplete = false;
    int prev_status = 0;
    while (true) {
      clear_out_status_buffer();
      int ret = this.link.write(this.CMD_START, 0, this.CMD_START.length);
      if (ret != this.CMD_START.length)
        break; 
      int status = this.link.read(this.status_out, this.status_out.length);
      if (status != this.status_out.length)
        break; 
      status = check_status_match();
      if (status == 2000) {
        bWaitComplete = true;
        break;
      } 
      // give up once the reported progress stops increasing
      if (status <= prev_status)
        break; 
      prev_status = status;
      try {
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      } 
    } 
    return bWaitComplete;
  }
  
  /**
   * Returns 0 when every chunk is sent, 1 on a disconnected link or a short write or read, 2 when
   * a chunk status has byte 2 equal to 0, and 3 when waiting for the printer fails.
   */
  @Override
  public final int send(int reserved) {
    int code = 0;
    if (!this.link.isConnected())
      return 1; 
    clear_out_status_buffer();
    int ret = this.link.write(this.CMD_LOCK, 0, this.CMD_LOCK.length);
    if (ret != this.CMD_LOCK.length)
      return 1; 
    int status = this.link.read(this.status_out, this.status_out.length);
    if (status != this.status_out.length)
      return 1; 
    int curr_chunk = check_status_match();
    clear_out_status_buffer();
    // A positive chunk number here leads to the finish command, which carries that number low byte
    // first, and then to a second lock query for the chunk to resume from.
    if (curr_chunk > 0) {
      this.finish_out[0] = 31;
      this.finish_out[1] = 0;
      this.finish_out[2] = 19;
      this.finish_out[3] = (byte)(curr_chunk % 256);
      this.finish_out[4] = (byte)(curr_chunk / 256);
      ret = this.link.write(this.finish_out, 0, this.finish_out.length);
      if (ret != -1) {
        this.link.read(this.status_out, this.status_out.length);
        clear_out_status_buffer();
        this.link.write(this.CMD_LOCK, 0, this.CMD_LOCK.length);
        status = this.link.read(this.status_out, this.status_out.length);
        if (status != this.status_out.length)
          return 1; 
        curr_chunk = check_status_match();
        // code is a byte offset, and a product that overflows to a negative value falls back to 0.
        // For example, a reported 3 gives 900, so the loop starts at chunk 4.
        if (curr_chunk != 0)
          if (curr_chunk * 300 < 0) {
            code = 0;
          } else {
            code = curr_chunk * 300;
          }  
      } 
    } 
    // Ceiling division: with totalLength 650 this gives 3 chunks, and the last one is 650 - 600 =
    // 50 bytes long. A zero length gives no chunks, so send returns 0 at once.
    int total_chunk = (this.totalLength + 300 - 1) / 300;
    for (curr_chunk = code / 300 + 1; curr_chunk <= total_chunk; curr_chunk++) {
      int chunk_len;
      if (curr_chunk == total_chunk) {
        chunk_len = this.totalLength - (curr_chunk - 1) * 300;
      } else {
        chunk_len = 300;
      } 
      // Header layout: 31, 0, 17, chunk length low and high, then the 1-based chunk number low and
      // high.
      this.chunk_out[0] = 31;
      this.chunk_out[1] = 0;
      this.chunk_out[2] = 17;
      this.chunk_out[3] = (byte)(chunk_len % 256);
      this.chunk_out[4] = (byte)(chunk_len / 256);
      this.chunk_out[5] = (byte)(curr_chunk % 256);
      this.chunk_out[6] = (byte)(curr_chunk / 256);
      ret = this.link.write(this.chunk_out, 0, this.chunk_out.length);
      if (ret != this.chunk_out.length)
        return 1; 
      ret = this.link.write(this.data, (curr_chunk - 1) * 300, chunk_len);
      if (ret != chunk_len)
        return 1; 
      clear_out_status_buffer();
      status = this.link.read(this.status_out, this.status_out.length);
      if (status != this.status_out.length)
        return 1; 
      int err_code = 0;
      // Byte 2 equal to zero aborts with 2. Otherwise bytes 3 and 4 form a count, and a count
      // under 300 makes send wait through wait_for_print_ready before the next chunk.
      if (this.status_out[2] == 0) {
        err_code = 1;
      } else {
        ret = (this.status_out[3] & 0xFF) + ((this.status_out[4] & 0xFF) << 8);
        if (ret < 300)
          err_code = 2; 
      } 
      if (err_code != 0) {
        if (err_code == 1)
          return 2; 
        if (!wait_for_print_ready())
          return 3; 
      } 
    } 
    return 0;
  }
}
