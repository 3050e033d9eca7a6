/*
 * Prints one short receipt to the test printer from stubs and logs each call's return value. The
 * id from CON_ConnectDevices is passed to every later call, and the calls run in a fixed order:
 * connect, start a page, send the formatting and text commands, end the page, query the status,
 * then close. The test ends by printing the bytes the printer received as hex.
 */
package rego.printlib.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.util.hex.HexUtil;
import rego.printlib.export.regoPrinter;
import rego.printlib.stubs.StandInPrinter;

/*!
 * Prints a short receipt on a network printer (the stand-in printer of stubs/),
 * under Robolectric as the Android host: mvn -q test -Dtest=ReceiptExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    @Test
    public void printReceipt() throws Exception {
        // Try-with-resources closes the printer when the test ends, even if a call throws.
        try (StandInPrinter printer = new StandInPrinter()) {
            regoPrinter rego = new regoPrinter(RuntimeEnvironment.getApplication());
            int id = rego.CON_ConnectDevices("RG-E80", printer.address(), 0);
            System.out.println("CON_ConnectDevices(RG-E80, " + printer.address() + ") = " + id);
            System.out.println("CON_PageStart = " + rego.CON_PageStart(id, false, 72, 100));
            System.out.println("ASCII_CtrlReset = " + rego.ASCII_CtrlReset(id));
            System.out.println("ASCII_CtrlAlignType(center) = " + rego.ASCII_CtrlAlignType(id, 1));
            System.out.println("ASCII_PrintString = " + rego.ASCII_PrintString(id, 0, 0, 1, 1, "REGO CAFE", "gb2312"));
            System.out.println("ASCII_CtrlPrintCRLF = " + rego.ASCII_CtrlPrintCRLF(id, 1));
            System.out.println("ASCII_PrintString = " + rego.ASCII_PrintString(id, 0, 8, 0, 0, "Coffee   2.50", "gb2312"));
            System.out.println("ASCII_CtrlFeedLines = " + rego.ASCII_CtrlFeedLines(id, 3));
            System.out.println("ASCII_CtrlCutPaper = " + rego.ASCII_CtrlCutPaper(id, 24, 0));
            // The label calls the 0 argument NONE.
            System.out.println("CON_PageEnd(NONE) = " + rego.CON_PageEnd(id, 0));
            System.out.println("CON_QueryStatus = " + rego.CON_QueryStatus(id) + " (0: ready)");
            System.out.println("CON_CloseDevices = " + rego.CON_CloseDevices(id));
            // The bytes are read only after CON_CloseDevices, once every command above has been
            // issued.
            byte[] received = printer.received();
            // Passing received.length converts the whole array.
            System.out.println("the printer received " + received.length + " bytes: " + HexUtil.bytesToHex(received, received.length));
        }
    }
}
