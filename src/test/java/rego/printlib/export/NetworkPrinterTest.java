/*
 * Checks a network connection to a StandInPrinter: which models and addresses connect, and the
 * exact bytes a receipt page sends. Commands queued between PageStart and PageEnd return 1 at
 * once, but reach the printer together only at PageEnd. The framing around them depends on the
 * page height, and out-of-range values fall back to the first allowed value. Raw buffers go out
 * immediately, and a status query reads the printer's answer.
 */
package rego.printlib.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NetworkPrinterTest extends ConnectedPrinterBase {
    @Test
    public void libraryFacts() {
        // The model names the library accepts, in order; E80 and RG-E80 are both listed.
        assertEquals(Arrays.asList("MPT-II", "MPT-III", "RG-E48", "E48", "RG-E80", "E80", "RG-E112", "E112",
                "RG-POS88V", "POS88V", "EPT-561"), rego.CON_GetSupportPrinters());
        assertArrayEquals(new String[] { "NONE", "RG-DT1", "RG-DT2" }, rego.CON_GetSupportPageMode());
        assertEquals("3.0.02X", rego.CON_QueryVersion());
    }

    @Test
    public void connectsAndClosesOnlyWhereAPrinterListens() throws Exception {
        // The first close returns 1. A second close of the same id, and a page started on it,
        // return 0.
        assertEquals(1, rego.CON_CloseDevices(id));
        assertEquals(0, rego.CON_CloseDevices(id));
        assertEquals(0, rego.CON_PageStart(id, false, 72, 100));
        int freePort;
        // Binding to port 0 picks a free port. Closing the socket leaves nothing listening there,
        // so the connect returns 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        assertEquals(0, rego.CON_ConnectDevices("RG-E80", "127.0.0.1:" + freePort, 0));
        List<Throwable> uncaught = new ArrayList<>();
        // A non-numeric port must give 0 without an exception escaping on any thread. The default
        // handler collects anything uncaught and is restored in finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            assertEquals(0, rego.CON_ConnectDevices("RG-E80", "127.0.0.1:port", 0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), uncaught);
        // MPT-II has no network interface
        assertEquals(0, rego.CON_ConnectDevices("MPT-II", printer.address(), 0));
        // Reassigned so that the teardown closes this live connection.
        id = rego.CON_ConnectDevices("E80", printer.address(), 0);
        assertNotEquals(0, id);
    }

    @Test
    public void receiptPageArrivesAsTheTemplatesGiveIt() {
        assertEquals(1, rego.CON_PageStart(id, false, 72, 100));
        // Each command returns 1 while it is only queued; the check below shows nothing has
        // reached the printer yet.
        int[] results = {
            rego.ASCII_CtrlReset(id),
            rego.ASCII_CtrlPrintCRLF(id, 2),
            rego.ASCII_CtrlFeedLines(id, 3),
            rego.ASCII_CtrlSetLineSpace(id, 30),
            rego.ASCII_CtrlAlignType(id, 2),
            rego.ASCII_CtrlPrintPosition(id, 300, 512),
            rego.ASCII_CtrlOppositeColor(id, true),
            rego.ASCII_CtrlDuplePrint(id, true),
            rego.CON_SetSpeed(id, 5),
            rego.CON_SetDensity(id, 3),
            rego.CON_SetPrintDirection(id, 1),
            rego.ASCII_PrintString(id, 10, 20, 1, 2, "Tea", "gb2312"),
            rego.ASCII_PrintString(id, 5, 6, 1, 1, 0, "Ab", "gb2312"),
            rego.ASCII_Print1DBarcode(id, 73, 2, 0, 80, "12345"),
            rego.ASCII_Print1DBarcode(id, 60, 3, 67, 2, 4, "0123"),
            rego.ASCII_Print2DBarcode(id, BarcodeType.BT_PDF417.getValue(), "PDF", 2, 3, 1),
            rego.ASCII_Print2DBarcode(id, BarcodeType.BT_DATAMATIC.getValue(), "DM", 4, 0, 0),
            rego.ASCII_Print2DBarcode(id, BarcodeType.BT_QRcode.getValue(), "QR", 3, 2, 1),
            rego.ASCII_PrintFlashPic(id, 1),
            rego.ASCII_CtrlCashDraw(id),
            rego.ASCII_CtrlCashDraw(id, 20, 40),
            rego.ASCII_CtrlBlackMark(id),
            rego.ASCII_CtrlLabelPage(id),
            rego.ASCII_CtrlCutPaper(id, 48, 1),
        };
        for (int result : results)
            assertEquals(1, result);
        assertEquals(0, printer.received().length);

        assertEquals(1, rego.CON_PageEnd(id, 0));
        // The arguments can be traced into the bytes: 72 and 100 as little-endian 4800 and 6400,
        // line space 30 as 1E, positions 300 and 512 as 2C01 and 0002, and "Tea" as 546561.
        assertEquals("1D5019191B4C1B5700000000480064001D500000"    // labelstartpage 72 x 100
                + "1B40" + "0D0A0D0A" + "1B6403" + "1B331E" + "1B6102" + "1D4C2C01" + "1D570002"
                + "1D4201" + "1B4701" + "1D284B02003205" + "1D284B02003103" + "1B5401"
                + "1B240A001D2414001D2112" + "546561"
                + "1B240100" + "1D240500" + "1D2161" + "4162"
                + "1D68501D48001D77021D6B4907" + "7B42" + "3132333435"
                + "1D683C1D48021D77031D6B4304" + "30313233"
                + "1D5A001B5A0203010300" + "504446"
                + "1D5A011B5A0400000200" + "444D"
                + "1D5A021B5A0302010200" + "5152"
                + "1C700100" + "1B70004646" + "1B70001428" + "1D0C" + "0C" + "1B4A301D5601"
                + "0C", hex(printer.received()));                  // labelend
    }

    @Test
    public void templatesTakeTheFirstAllowedValueForOneOutOfRange() {
        // Width 300, align 5, line space 300 and cut mode 7 are out of range and come out as 0000,
        // 00, 00 and 00. Height 100 and feed 10 stay as 6400 and 0A.
        rego.CON_PageStart(id, false, 300, 100);
        rego.ASCII_CtrlAlignType(id, 5);
        rego.ASCII_CtrlSetLineSpace(id, 300);
        rego.ASCII_CtrlCutPaper(id, 10, 7);
        rego.CON_PageEnd(id, 0);
        assertEquals("1D5019191B4C1B5700000000" + "0000" + "6400" + "1D500000"
                + "1B6100" + "1B3300" + "1B4A0A1D5600" + "0C", hex(printer.received()));
    }

    @Test
    public void asciiOnlyPageStartsInStandardMode() {
        // Commands sent before PageStart return 0.
        assertEquals(0, rego.ASCII_CtrlFeedLines(id, 1));     // no page yet
        // Height 0 gives the short 1B53 … 0C framing instead of the 1D50 header used with height
        // 100.
        rego.CON_PageStart(id, false, 72, 0);
        rego.ASCII_CtrlFeedLines(id, 1);
        rego.CON_PageEnd(id, 0);
        assertEquals("1B53" + "1B6401" + "0C", hex(printer.received()));
    }

    @Test
    public void bufferGoesOutAtOnceAndStatusReadsTheAnswer() {
        rego.CON_PageStart(id, false, 72, 100);
        // Returns the number of bytes written, here the first 4 of 5, and sends them at once even
        // though a page is open.
        assertEquals(4, rego.ASCII_PrintBuffer(id, new byte[] { 1, 2, 3, 4, 5 }, 4));
        assertEquals("01020304", hex(printer.received()));

        assertEquals(0, rego.CON_QueryStatus(id));
        printer.ready = false;
        // The status is 0 while the printer is ready and 3 once ready is cleared.
        assertEquals(3, rego.CON_QueryStatus(id));
    }
}
