/*
 * Writes the whole joined payload in a single write and returns that write's result, or -1 when
 * the link is not connected.
 */
package rego.printlib.transfer;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PrinterChannel;

public final class ReadTransfer extends PayloadTransfer {
  public ReadTransfer(PrinterChannel link, ArrayList payload_list) {
    super(link, payload_list);
  }
  
  @Override
  public final int send(int reserved) {
    int ret = -1;
    if (this.link.isConnected())
      ret = this.link.write(this.data, 0, this.data.length); 
    return ret;
  }
}
