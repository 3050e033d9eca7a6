/*
 * Renders barcodes onto a PrintCanvas through ZXing, and draws ruled tables whose cells initGrid
 * lays out once and drawRows then fills one row per call. drawBarcode maps the library's
 * BarcodeType to a ZXing format and encodes the content into a bit matrix. It turns set bits into
 * opaque black pixels and draws the resulting bitmap at the converted dot position. The table
 * state (cells, row and column counts, line width, current row) is static, so initGrid must run
 * before drawRows, and each new initGrid replaces the grid and restarts at row zero. Each cell is
 * drawn by DrawTools as a bordered rectangle, with its text wrapped inside by TextPrinter.
 */
package rego.printlib.barcode;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import rego.printlib.export.BarcodeType;
import rego.printlib.export.TextAlign;
import rego.printlib.export.VerticalAlign;

public class BarcodePrinter {

	private int originX;

	private int originY;

	private int width;

	private int height;

	/**
	 * Returns false only when ZXing throws WriterException, for example for content the chosen
	 * format cannot encode. The bitmap takes the matrix's own dimensions, which need not equal the
	 * requested width and height.
	 */
	public static boolean drawBarcode(PrintCanvas canvas, BarcodeType barcodeType,
			String content, int x1, int y1, int width, int height) {
		BarcodeFormat format = null;

		switch (barcodeType) {
		case BT_UPCA:
			format = BarcodeFormat.UPC_A;
			break;
		case BT_UPCE:
			format = BarcodeFormat.UPC_E;
			break;
		case BT_EAN13:
			format = BarcodeFormat.EAN_13;
			break;
		case BT_EAN8:
			format = BarcodeFormat.EAN_8;
			break;
		case BT_CODE39:
			format = BarcodeFormat.CODE_39;
			break;
		case BT_CODEITF:
			format = BarcodeFormat.ITF;
			break;
		case BT_CODEBAR:
			format = BarcodeFormat.CODABAR;
			break;
		case BT_CODE93:
			format = BarcodeFormat.CODE_93;
			break;
		case BT_CODE128:
			format = BarcodeFormat.CODE_128;
			break;
		case BT_PDF417:
			format = BarcodeFormat.PDF_417;
			break;
		case BT_QRcode:
			format = BarcodeFormat.QR_CODE;
			break;
		case BT_DATAMATIC:
			format = BarcodeFormat.DATA_MATRIX;
			break;
		// Any type not listed above is encoded as a QR code.
		default:
			format = BarcodeFormat.QR_CODE;
			break;
		}

		try {
			MultiFormatWriter barcodeWriter = new MultiFormatWriter();
			BitMatrix bitMatrix = barcodeWriter.encode(content, format, width,
					height);
			int w = bitMatrix.getWidth();
			int h = bitMatrix.getHeight();
			// The array starts all zero, which is fully transparent in ARGB_8888, so only the set
			// modules become opaque black. Pixels are row-major: module (x, y) sits at index y * w
			// + x.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * w + x] = 0xff000000;
					}
				}
			}

			Bitmap barcode = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			barcode.setPixels(pixels, 0, w, 0, 0, w, h);
			
			canvas.canvas.drawBitmap(barcode, canvas.toDotsX(x1), canvas.toDotsY(y1), new Paint());
			canvas.path.reset();
		} catch (WriterException ex) {
			return false;
		}

		return true;
	}
	
public int getOriginX() {
	return originX;
}

public int getOriginY() {
	return originY;
}

public int getWidth() {
	return width;
}

public int getHeight() {
	return height;
}

private static int rowCount;
private static int columnCount;
private static int lineWidth;
private static Cell[][] cells;
private static int currentRow = 0;

/**
 * Returns false for zero rows or columns, for a missing height array together with a zero total
 * height, or for an array whose length does not match rows (and likewise for columns). currentRow
 * is reset before these checks, so a failed call still restarts the row count over the old cells.
 */
public static boolean initGrid(int originX, int originY, int rows, int cols, int[] rowHeights, int[] colWidths, int width, int height,
		int line_width) {
	int cellX = originX;
	int cellY = originY;

	currentRow = 0;
	if ((rows == 0) || (cols == 0))
	{
		return false;
	}
	if ((rowHeights == null) && (height == 0))
	{
		return false;
	}

	if (rowHeights == null) {
		rowHeights = new int[rows];
		for (int i = 0; i < rowHeights.length; i++)
		{
			// Integer division spreads the total evenly; for example, a height of 100 over 3 rows
			// gives rows of 33, leaving 1 dot unused.
			rowHeights[i] = height / rows;
		}
	} else if (rowHeights.length != rows) {
		return false;
	}

	if ((colWidths == null) && (width == 0))
	{
		return false;
	}

	if (colWidths == null) {
		colWidths = new int[cols];
		for (int i = 0; i < colWidths.length; i++)
		{
			colWidths[i] = width / cols;
		}
	} else if (colWidths.length != cols) {
		return false;
	}

	// A zero line width is replaced by 1.
	if (line_width == 0) {
		line_width = 1;
	}
	// build the table cells
	rowCount = rows;
	columnCount = cols;
	lineWidth = line_width;
	cells = new Cell[rows][cols];
	// Cells tile left to right and then top to bottom: for example, an origin of (10, 20) with
	// column widths {30, 40} puts the first row's cells at x = 10 and x = 40, both at y = 20.
	for (int i = 0; i < rowHeights.length; i++)
	{
		for (int j = 0; j < colWidths.length; j++)
		{
			cells[i][j] = new Cell(cellX, cellY, colWidths[j],
					rowHeights[i], true);
			cellX += colWidths[j];
		}
		cellX = originX;
		cellY += rowHeights[i];
	}

	return true;
}

/**
 * spans has one flag per column, while data, fontSize and the two alignment arrays take one entry
 * per cell actually drawn. Returns false on a column-count mismatch or once every row has been
 * drawn.
 */
public static boolean drawRows(PrintCanvas canvas, boolean spans[], String[] data, int[] fontSize,
		TextAlign[] textAlign, VerticalAlign[] vertTextAlign)
{
	if(spans.length != columnCount)
		return false;
	if (currentRow == rowCount)
		return false;

	int text_cnt = 0;
	for (int j = 0; j < spans.length; j++)
	{
		if(!spans[j])
		{
			// merge the following cells up to the next set flag, or the last one
			int i = j;
			// A false flag makes cell j absorb each following cell through the next true flag,
			// that true cell included. For example, spans {false, false, true, true} merges
			// columns 0 to 2 into one drawn cell and draws column 3 alone, using two data entries.
			// A false flag in the last column absorbs nothing.
			for (int k = j + 1; k < spans.length; k++)
			{
				cells[currentRow][j].absorb(cells[currentRow][k]);
				if (spans[k] || k == spans.length - 1)
				{
					j = k;
					break;
				}
			}
			drawCell(canvas, cells[currentRow][i], data[text_cnt], fontSize[text_cnt], textAlign[text_cnt],
					vertTextAlign[text_cnt]);
			text_cnt++;
		}
		else
		{
			drawCell(canvas, cells[currentRow][j], data[text_cnt], fontSize[text_cnt], textAlign[text_cnt],
					vertTextAlign[text_cnt]);
			text_cnt++;
		}
	}
	// The row advances only after a complete row, so each successful call uses exactly one grid
	// row.
	currentRow++;
	return true;
}

private static boolean drawCell(PrintCanvas canvas, Cell cell, String text, int fontSize, TextAlign hlign, VerticalAlign vlign)
{
	int x = cell.getX();
	int y = cell.getY();
	// w and h hold the right and bottom edges rather than sizes, because drawRect and
	// drawWrappedText take stop coordinates.
	int w = cell.getWidth() + x;
	int h = cell.getHeight() + y;

	DrawTools.setAntiAlias(false);
	DrawTools.setStrokeWidth(lineWidth);
	DrawTools.drawRect(canvas, x, y, w, h);
	TextPrinter.drawWrappedText(canvas, x, y, w, h, text, fontSize, hlign, vlign);
	return false;

}

}
