/*
 * Sends one 714-byte receipt page under each transfer mode and checks both the protocol packets
 * and the page the printer reassembles from them. Mode 1 splits the page into numbered 300-byte
 * chunks between start and end packets, and first finishes a job the printer reports unfinished.
 * Mode 2 puts a header packet with the page length before the data and cancels the job of a busy
 * printer. A refusal fails the page under either mode.
 */
package rego.printlib.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TransferModeTest extends ConnectedPrinterBase {
    /**
     * TEXT is 700 'x' characters. PAGE is the expected 714-byte page: 2 + 11 + 700 + 1.
     */
    private static final String TEXT = new String(new char[700]).replace('\0', 'x');
    private static final String PAGE = "1B53" + "1B2400001D2400001D2100" + new String(new char[700]).replace("\0", "78") + "0C";

    @Before
    public void queueAPageOf700Bytes() {
        rego.CON_PageStart(id, false, 72, 0);
        rego.ASCII_PrintString(id, 0, 0, 0, 0, TEXT, "gb2312");
    }

    @Test
    public void dt1SendsThePageIn300ByteChunks() {
        assertEquals(1, rego.CON_PageEnd(id, 1));
        // page() is the page as the printer reassembled it, whatever protocol carried it.
        assertEquals(PAGE, hex(printer.page()));
        String sent = hex(printer.received());
        // The chunk headers carry 300 as 2C01 and chunk numbers 0100 and 0200. The third chunk
        // holds 714 − 600 = 114 bytes, sent as 7200, which is PAGE from hex offset 1200, byte 600.
        assertTrue(sent.startsWith("1F001400" + "1F00112C010100"));
        assertTrue(sent.contains("1F00112C010200"));
        assertTrue(sent.endsWith("1F0011" + "7200" + "0300" + PAGE.substring(1200) + "1F001401"));
    }

    @Test
    public void dt1FinishesTheUnfinishedJobFirst() {
        // The printer reports chunk 2 of an earlier job as unfinished. 1F00130200 is sent, and a
        // fresh start follows before the new job.
        printer.unfinishedChunk = 2;
        assertEquals(1, rego.CON_PageEnd(id, 1));
        assertEquals(PAGE, hex(printer.page()));
        assertTrue(hex(printer.received()).startsWith("1F001400" + "1F00130200" + "1F001400" + "1F00112C010100"));
    }

    @Test
    public void dt2SendsThePageBehindItsHeaderPacket() {
        assertEquals(1, rego.CON_PageEnd(id, 2));
        assertEquals(PAGE, hex(printer.page()));
        String sent = hex(printer.received());
        // 20CA0200 carries the page length 714 = 0x02CA.
        assertTrue(sent.startsWith("5AA525255750531A" + "010B00000000"));
        assertTrue(sent.contains("5AA525255750531A" + "20CA0200" + "0102"));
    }

    @Test
    public void dt2CancelsTheJobOfABusyPrinter() {
        printer.busy = true;
        assertEquals(1, rego.CON_PageEnd(id, 2));
        assertEquals(PAGE, hex(printer.page()));
        // Against a busy printer, 010100000000 is sent, and the page still arrives.
        assertTrue(hex(printer.received()).contains("5AA525255750531A" + "010100000000"));
    }

    @Test
    public void aPrinterThatRefusesFailsThePage() {
        printer.refuse = true;
        // Under mode 2 a refusal returns 0 and no page data arrives.
        assertEquals(0, rego.CON_PageEnd(id, 2));
        assertEquals(0, printer.page().length);

        rego.CON_PageStart(id, false, 72, 0);
        rego.ASCII_PrintString(id, 0, 0, 0, 0, TEXT, "gb2312");
        assertEquals(0, rego.CON_PageEnd(id, 1));
        // Under mode 1 the first 300-byte chunk, 600 hex digits, arrives before the refusal fails
        // the page.
        assertEquals(PAGE.substring(0, 600), hex(printer.page()));
    }
}
