/*
 * Keeps the connected printers and hands out each one's hashCode as its handle: connect creates
 * and opens a Printer, getPrinter and getCanvas look it up by that handle, and close disconnects
 * it and drops it.
 */
package rego.printlib.printdeviceorganizer.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import rego.printlib.barcode.PrintCanvas;
import rego.printlib.printtype.PrintType;
import rego.printlib.printtype.TemplateLookup;

public final class PrinterManager{
    private TemplateLookup printConfig = new TemplateLookup();
    private ArrayList devices = new ArrayList();
    public static Context context = null;
    public static ArrayList supportedPrinters = null;

    public PrinterManager() {
        printConfig.printType = PrintType.PT_CONFIG;
        // Static, so each new manager rereads the list: the first attribute of every print tag in
        // the config asset.
        supportedPrinters = printConfig.getConfigValues("print", 0);
    }

    public final Printer getPrinter(int hash) {
        for (Iterator iterator = devices.iterator(); iterator.hasNext(); ) {
        	Printer device;
            if ((device = (Printer) iterator.next()).hashCode() == hash)
                return device;
        }

        return null;
    }

    public final PrintCanvas getCanvas(int hash) {
        // Yields the canvas only for label pages; it is null for unknown handles or printers
        // without a canvas.
        Printer printer = null;
        for (Iterator iterator = devices.iterator(); iterator.hasNext(); ) {
            Printer p;
            if ((p = (Printer) iterator.next()).hashCode() == hash) {
                printer = p;
                break;
            }
        }

        if (printer != null)
            return printer.canvas;
        else
            return null;
    }

    public final int connect(String printerName, String port) {
        Printer printer = new Printer(printerName);
        // Any connect result other than 1 returns 0, and the printer is not kept.
        if (printer.connect(port) == 1) {
            devices.add(printer);
            return printer.hashCode();
        } else {
            return 0;
        }
    }

    public final int close(int hash) {
        Printer printer;
        if ((printer = getPrinter(hash)) == null)
            return 0;
        // The printer stays in the list unless its disconnect returns 1.
        if (printer.disconnect() == 1) {
            devices.remove(printer);
            return 1;
        } else {
            return 0;
        }
    }
}
