/*
 * Checks label pages, where drawing calls paint an image that PageEnd sends as bands, by decoding
 * the printed bytes back into dots and testing where the ink lands. print and since cut the bytes
 * of one page out of the printer's cumulative log. image parses those bytes into a [y][x] grid,
 * and count adds up the set dots in a rectangle. Several tests also open further models on the
 * same printer and compare the byte forms they send.
 */
package rego.printlib.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class LabelPageTest extends ConnectedPrinterBase {
    @Before
    public void resetDrawingTools() {
        // Font, line width and fill mode take no connection id, so they are reset before each
        // test; a setting also carries over to every model connected later in the same test.
        rego.DRAW_SetFont(false, 0, false);
        rego.DRAW_SetLineWidth(1);
        rego.DRAW_SetFillMode(false);
    }

    @Test
    public void labelIsRenderedInTheModelsImageForm() throws Exception {
        // A 40 by 30 page yields two blank 24-row feeds between the start and end markers.
        rego.CON_PageStart(id, true, 40, 30);          // v1: 48 x 48 dots, two blank bands
        assertEquals(1, rego.CON_PageEnd(id, 0));
        assertEquals("1B53" + "1B3300" + "1B4A18" + "1B4A18" + "1B32" + "0C", hex(printer.received()));

        // A second connection, as another model, on the same regoPrinter and printer; its bytes
        // are read from the offset taken before its PageEnd.
        int e112 = rego.CON_ConnectDevices("RG-E112", printer.address(), 0);   // v5
        rego.CON_PageStart(e112, true, 320, 60);
        // Fill mode makes the rectangle solid. The expected data gives width 0x0008 and eight
        // identical three-byte columns.
        rego.DRAW_SetFillMode(true);
        rego.DRAW_PrintRectangle(e112, 300, 30, 308, 40);
        int before = printer.received().length;
        assertEquals(1, rego.CON_PageEnd(e112, 0));
        assertEquals("1B53" + "1B1D1E0601011B1D1F1B401B74011B361B52001B72001B19301B321B43460D0D"
                + "1B4A30" + "1B2496001B2A210800" + "03FF0003FF0003FF0003FF0003FF0003FF0003FF0003FF00"
                + "0C" + "1B401B1D1E0601001B1D1F" + "0C", hex(since(before)));

        int ept = rego.CON_ConnectDevices("EPT-561", printer.address(), 0);    // v6, stretch 1,2
        rego.CON_PageStart(ept, true, 20, 10);
        rego.DRAW_PrintRectangle(ept, 0, 0, 4, 4);
        before = printer.received().length;
        assertEquals(1, rego.CON_PageEnd(ept, 0));
        // One 8-row band of width 4 in which every column is F8, followed by five blank feeds.
        assertEquals("1B53" + "1B3100" + "1B4B0400F8F8F8F80A" + "1B4A081B4A081B4A081B4A081B4A08" + "1B3106" + "0C",
                hex(since(before)));
    }

    @Test
    public void shapesLandWhereDrawn() {
        rego.CON_PageStart(id, true, 200, 120);
        rego.DRAW_SetLineStyle(Paint.Style.STROKE);
        rego.DRAW_SetLineWidth(2);
        // Drawing calls return 1 on success. The grids are [y][x], so dots[10][50] below is x 50
        // on row 10.
        assertEquals(1, rego.DRAW_PrintLine(id, 10, 10, 100, 10));
        assertEquals(1, rego.DRAW_PrintRectangle(id, 10, 20, 60, 60));
        assertEquals(1, rego.DRAW_PrintCircle(id, 120, 50, 40));
        assertEquals(1, rego.DRAW_PrintOval(id, 150, 20, 40, 20));
        rego.DRAW_SetLineWidth(6);
        rego.DRAW_PrintLine(id, 10, 100, 100, 100);
        rego.DRAW_SetFillMode(true);
        rego.DRAW_PrintRectangle(id, 70, 70, 80, 80);
        boolean[][] dots = image(print());

        // The width-2 line at y 10 covers row 10 but not row 13; the width-6 line at y 100 reaches
        // row 102 but not row 105.
        assertTrue(dots[10][50] && !dots[13][50]);
        assertTrue(dots[102][50] && !dots[105][50]);
        // Stroke only: all four edges of the rectangle from 10,20 to 60,60 are set, and its middle
        // point (35,40) is clear.
        assertTrue(dots[40][10] && dots[40][60] && dots[20][35] && dots[60][35] && !dots[40][35]);
        // The third argument acts as a diameter: points 20 dots left of, right of and above
        // (120,50) are set, and the centre is clear.
        assertTrue(dots[50][100] && dots[50][140] && dots[30][120] && !dots[50][120]);
        // The oval fills the box at (150,20) of size 40 by 20. Its left point (150,30) and top
        // point (170,20) are set, and its centre (170,30) is clear.
        assertTrue(dots[30][150] && dots[20][170] && !dots[30][170]);
        // Fill mode is on at this point, so the inside of the rectangle from 70,70 to 80,80 is
        // set.
        assertTrue(dots[75][75]);

        // stretched 1,2 (EPT-561, v6): a circle of diameter 20 stays round
        int ept = rego.CON_ConnectDevices("EPT-561", printer.address(), 0);
        rego.CON_PageStart(ept, true, 48, 48);
        rego.DRAW_PrintCircle(ept, 24, 48, 20);
        int before = printer.received().length;
        assertEquals(1, rego.CON_PageEnd(ept, 0));
        // The v6 bytes are decoded in 8-row bands.
        dots = image(since(before), 8);
        // Ink sits about 10 dots from (24,48) both across and down, so the circle has the same
        // size in both directions. Nothing appears above row 34 or in rows 63 to 95.
        assertTrue(count(dots, 12, 46, 17, 51) > 0 && count(dots, 31, 46, 36, 51) > 0);
        assertTrue(count(dots, 22, 36, 27, 41) > 0 && count(dots, 22, 56, 27, 61) > 0);
        assertEquals(0, count(dots, 0, 0, 48, 34) + count(dots, 0, 63, 48, 96));
    }

    @Test
    public void textTakesTheFont() {
        int[] counts = new int[3];
        boolean[][][] images = new boolean[3][][];
        for (int font = 0; font < 3; font++) {
            // The first and third arguments are true only for font 1, and the second is -0.5 only
            // for font 2. Font 0 gets the same plain values that the @Before method sets.
            rego.DRAW_SetFont(font == 1, font == 2 ? -0.5f : 0, font == 1);
            rego.CON_PageStart(id, true, 96, 48);
            assertEquals(1, rego.DRAW_PrintText(id, 10, 10, "Hi", 24));
            images[font] = image(print());
            counts[font] = count(images[font], 0, 0, 96, 48);
        }
        assertTrue(counts[0] > 20);
        assertTrue(counts[1] > counts[0]);                 // bold
        // Text at y 10 with size 24 puts the underline near row 34, inside rows 33 to 35, and font
        // 0 leaves that strip empty.
        assertTrue(count(images[1], 10, 33, 30, 36) > 10);  // underlined at y + size
        assertEquals(0, count(images[0], 10, 33, 30, 36));
        assertFalse(Arrays.deepEquals(images[0], images[2]));  // skewed
    }

    @Test
    public void picturesComeFromAFileAStreamOrABitmap() throws Exception {
        // An 8 by 8 all-black picture, 64 dots, is saved as a temporary PNG so the same image can
        // be loaded by path, from a stream, and as a Bitmap.
        Bitmap black = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        rego.CON_PageStart(id, true, 48, 24);
        assertEquals(1, rego.DRAW_PrintPicture(id, file.getPath(), 0, 0, 8, 8));
        try (InputStream in = new FileInputStream(file)) {
            assertEquals(1, rego.DRAW_PrintPicture(id, in, 16, 8, 8, 8));
        }
        assertEquals(1, rego.DRAW_PrintPicture(id, black, 32, 16));
        // A missing file and a null bitmap each return 0 and draw nothing. The total of 192 = 3 ×
        // 64 shows that only the three good pictures left ink.
        assertEquals(0, rego.DRAW_PrintPicture(id, file.getPath() + ".missing", 0, 0, 8, 8));
        assertEquals(0, rego.DRAW_PrintPicture(id, (Bitmap) null, 0, 0));
        boolean[][] dots = image(print());
        assertEquals(64, count(dots, 0, 0, 8, 8));
        assertEquals(64, count(dots, 16, 8, 24, 16));
        assertEquals(64, count(dots, 32, 16, 40, 24));
        assertEquals(192, count(dots, 0, 0, 48, 24));
    }

    @Test
    public void rotationTurnsTheImage() {
        rego.CON_PageStart(id, true, 48, 24);
        rego.DRAW_SetFillMode(true);
        rego.DRAW_PrintRectangle(id, 0, 0, 4, 4);
        // On a 48 by 24 page, rotating by 90 makes the printed image 48 rows high. The 4-dot
        // square from the top-left corner ends up near column 21, leaving row 1 column 1 clear.
        assertEquals(1, rego.DRAW_SetRotate(id, 90));
        boolean[][] dots = image(print());
        assertEquals(48, dots.length);
        assertTrue(dots[1][21] && !dots[1][1]);

        int ept = rego.CON_ConnectDevices("EPT-561", printer.address(), 0);
        rego.CON_PageStart(ept, true, 72, 24);
        rego.DRAW_SetRotate(ept, 90);
        // Checks only that a rotated page still ends with 1 on the v6 model.
        assertEquals(1, rego.CON_PageEnd(ept, 0));
    }

    @Test
    public void eachBarcodeTypeIsDrawnInItsBox() {
        // contents[i] belongs to BarcodeType.values()[i], so the two arrays must keep the same
        // order and length.
        String[] contents = { "01234567890", "0123456", "123456789012", "1234567", "ABC123", "123456",
            "A12345B", "ABC", "abc123", "pdf", "qr", "dm" };
        BarcodeType[] types = BarcodeType.values();
        // Twelve types in two columns of 160 dots and six rows of 80 end at y 460, where the
        // narrow Code 128 goes.
        rego.CON_PageStart(id, true, 320, 480);
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i].name(), 1, rego.DRAW_Print1D2DBarcode(id, types[i].getValue(),
                    i % 2 * 160, i / 2 * 80, 150, 60, contents[i]));
        // narrower than the code needs: zxing makes it wider, every row the same
        rego.DRAW_Print1D2DBarcode(id, BarcodeType.BT_CODE128.getValue(), 0, 460, 1, 20, "12345");
        boolean[][] dots = image(print());
        for (int i = 0; i < types.length; i++)
            assertTrue(types[i].name(), count(dots, i % 2 * 160, i / 2 * 80, i % 2 * 160 + 160, i / 2 * 80 + 60) > 50);
        // Row 460 carries bars, and every row from 461 to 479 copies it exactly.
        assertTrue(count(dots, 0, 460, 320, 461) > 20);
        for (int y = 461; y < 480; y++)
            assertArrayEquals(dots[460], dots[y]);
    }

    @Test
    public void tableRowsDrawBorderedCellsAndMergeUpToTheNextSetFlag() {
        rego.CON_PageStart(id, true, 96, 96);
        // as written: rows, columns, row heights, column widths, then line width
        assertEquals(1, rego.DRAW_Table(id, 0, 0, 90, 90, 3, 3, new int[] { 30, 30, 30 }, new int[] { 30, 30, 30 }, 1));
        assertEquals(1, rego.DRAW_TableRow(id, new boolean[] { true, true, true }, new String[] { "A", "B", "C" },
                new int[] { 20, 20, 20 }, new int[] { 0, 1, 2 }, new int[] { 0, 1, 2 }));
        assertEquals(1, rego.DRAW_TableRow(id, new boolean[] { true, false, true }, new String[] { "D", "EF" },
                new int[] { 20, 20 }, new int[] { 0, 1 }, new int[] { 0, 1 }));
        assertEquals(1, rego.DRAW_TableRow(id, new boolean[] { true, false, false }, new String[] { "G", "HI" },
                new int[] { 20, 20 }, new int[] { 0, 1 }, new int[] { 0, 1 }));
        // A fourth row on a three-row table returns 0.
        assertEquals(0, rego.DRAW_TableRow(id, new boolean[] { true, true, true }, new String[] { "A", "B", "C" },
                new int[] { 20, 20, 20 }, new int[] { 0, 1, 2 }, new int[] { 0, 1, 2 }));
        boolean[][] dots = image(print());
        // Horizontal borders run at rows 0, 30 and 60; in the first row, vertical borders stand at
        // x 0, 30, 60 and 90.
        assertTrue(dots[0][45] && dots[30][45] && dots[60][45]);
        assertTrue(dots[15][0] && dots[15][30] && dots[15][60] && dots[15][90]);
        // In the second row the border at x 60 is missing, so columns 1 and 2 form one cell.
        assertTrue(dots[45][0] && dots[45][30] && !dots[45][60] && dots[45][90]);
        assertTrue(count(dots, 2, 2, 16, 22) > 10);         // "A" at the left
        assertTrue(count(dots, 72, 2, 89, 29) > 10);        // "C" at the right
        // The right-aligned C leaves the left part of its cell, x 61 to 71, empty.
        assertEquals(0, count(dots, 61, 2, 72, 29));
        assertTrue(count(dots, 45, 32, 75, 59) > 10);       // "EF" in the middle of the merged cell
        // The third row also lacks the border at x 60.
        assertTrue(dots[63][0] && dots[63][30] && !dots[63][60] && dots[63][90]);
        assertTrue(count(dots, 45, 62, 75, 89) > 10);       // "HI" in the middle of the cells merged to the last
    }

    @Test
    public void linesOfAMiddleAlignedTextAreCenteredTogether() {
        rego.CON_PageStart(id, true, 96, 96);
        rego.DRAW_Table(id, 0, 0, 90, 72, 1, 1, new int[] { 72 }, new int[] { 90 }, 1);
        rego.DRAW_TableRow(id, new boolean[] { true }, new String[] { "A\nB\nC" }, new int[] { 20 }, new int[] { 0 },
                new int[] { 1 });
        boolean[][] dots = image(print());
        // Scans inward from rows 2 and 70 for the first and last inked rows inside the cell
        // borders. A centred block leaves the two margins within 3 dots of each other.
        int top = 2, bottom = 70;
        while (count(dots, 2, top, 88, top + 1) == 0)
            top++;
        while (count(dots, 2, bottom, 88, bottom + 1) == 0)
            bottom--;
        assertTrue(top + " " + bottom, Math.abs(top - 2 - (70 - bottom)) <= 3);
        // Nothing is printed below the 72-row table.
        assertEquals(0, count(dots, 0, 74, 96, 96));
    }

    @Test
    public void cpclLabelIsDrawnAndPrinted() {
        String cpcl = "! 0 200 200 1150 1\r\nPAGE-WIDTH 560\r\nLINE 10 10 150 10 2\r\nBOX 10 20 60 60 1\r\n"
                + "SETBOLD 1\r\nTEXT 4 0 160 20 Hi there\r\nSETBOLD 0\r\nB 128 1 1 30 10 70 12345\r\n"
                + "B QR 120 20 M 2 U 6\r\nMA,QR\r\nENDQR\r\nFORM\r\nPRINT\r\n";
        // The label is sent by this one call, without PageStart or PageEnd, so the whole received
        // log is this label.
        assertEquals(1, rego.Driect_CPCLData(id, cpcl));
        boolean[][] dots = image(printer.received());
        assertEquals(1152, dots.length);                    // 1150 rounded up to 24 dots
        assertTrue(dots[10][100] && dots[40][10] && dots[40][60] && !dots[40][35]);
        assertTrue(count(dots, 160, 20, 180, 45) > 10);     // TEXT "Hi
        assertTrue(count(dots, 190, 20, 240, 45) > 10);     //       there"
        assertEquals(0, count(dots, 0, 101, 560, 1150));    // nothing more than the lines give
        assertTrue(count(dots, 10, 70, 100, 100) > 200);    // B 128
        assertTrue(count(dots, 120, 20, 160, 50) > 50);     // B QR
    }

    @Test
    public void drawingNeedsALabelPage() {
        rego.CON_PageStart(id, false, 72, 100);
        // On a page whose label flag is false, drawing and rotation calls return 0.
        assertEquals(0, rego.DRAW_PrintLine(id, 0, 0, 10, 10));
        assertEquals(0, rego.DRAW_PrintText(id, 0, 0, "x", 20));
        assertEquals(0, rego.DRAW_SetRotate(id, 90));
    }

    /**
     * Ends the page on the main connection and returns only the bytes it added to the printer's
     * log.
     */
    private byte[] print() {
        int before = printer.received().length;
        assertEquals(1, rego.CON_PageEnd(id, 0));
        return since(before);
    }

    /**
     * received holds every byte since the printer started, so slicing from a length taken earlier
     * isolates one page.
     */
    private byte[] since(int offset) {
        byte[] all = printer.received();
        return Arrays.copyOfRange(all, offset, all.length);
    }

    private static boolean[][] image(byte[] b) {
        return image(b, 24);
    }

    /*! The dots, [y][x], of a v1 image (24: ESC 3 0, ESC * 33 bands or ESC J 24 feeds, ESC 2)
        or a v6 one (8: ESC 1 0, ESC K bands or ESC J 8 feeds, ESC 1 6) */
    private static boolean[][] image(byte[] b, int bandRows) {
        // For 24-row bands each column takes 3 bytes and the header 5; for 8-row bands, 1 byte and
        // 4. For example, in 1B4B0400F8F8F8F80A the width is 4, each F8 sets rows 0 to 4, and the
        // parser moves on 4 + 1 + 4 = 9 bytes.
        int depth = bandRows / 8, head = depth == 3 ? 5 : 4, start = depth == 3 ? 0x33 : 0x31, end = depth == 3 ? 0x32 : 0x31;
        List<boolean[]> rows = new ArrayList<>();
        int i = 0;
        // Skips ahead to the start marker whose third byte is 0.
        while (!(b[i] == 0x1B && b[i + 1] == start && b[i + 2] == 0))
            i++;
        // Stops at the first 1B followed by the end marker. In v6 the start and end markers share
        // 0x31, and the start marker was already skipped.
        for (i += 3; b[i] == 0x1B && b[i + 1] != end; ) {
            // An entry with 0x4A is a blank feed of bandRows rows taking 3 bytes. Otherwise the
            // width is the little-endian byte pair just before the data.
            int width = b[i + 1] == 0x4A ? 0 : (b[i + head - 2] & 0xFF) | (b[i + head - 1] & 0xFF) << 8;
            // Every band is a fixed 640 dots wide, the widest any check reads.
            boolean[][] band = new boolean[bandRows][640];
            for (int x = 0; x < width; x++)
                for (int y = 0; y < bandRows; y++)
                    band[y][x] = (b[i + head + x * depth + y / 8] & (0x80 >> (y % 8))) != 0;
            rows.addAll(Arrays.asList(band));
            i += width == 0 ? 3 : head + 1 + width * depth;
        }
        return rows.toArray(new boolean[0][]);
    }

    /**
     * The range is half-open: x0 ≤ x < x1 and y0 ≤ y < y1.
     */
    private static int count(boolean[][] dots, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                n += dots[y][x] ? 1 : 0;
        return n;
    }
}
