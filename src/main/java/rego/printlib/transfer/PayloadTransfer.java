/*
 * Base for the transfer strategies: the constructor joins every byte array in the list, in order,
 * into data, and each subclass's send delivers data over link and returns its own result code.
 */
package rego.printlib.transfer;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PrinterChannel;

public abstract class PayloadTransfer {
  protected PrinterChannel link;
  
  protected byte[] data;
  
  protected int totalLength;
  
  /**
   * List elements must be byte arrays; an empty list gives a zero-length data.
   */
  PayloadTransfer(PrinterChannel link, ArrayList payload_list) {
    this.link = link;
    this.totalLength = 0;
    for (byte[] buf : (ArrayList<byte[]>)payload_list)
      this.totalLength += buf.length; 
    this.data = new byte[this.totalLength];
    int idx = 0;
    for (byte[] buf : (ArrayList<byte[]>)payload_list) {
      for (int i = 0; i < buf.length; i++)
        this.data[idx++] = buf[i]; 
    } 
  }
  
  public abstract int send(int reserved);
}
