/*
 * Draws black text onto a PrintCanvas with one shared static Paint, either as a single line along
 * a temporary path or wrapped and aligned inside a box. Colour, size and fill style are set on
 * every call. Bold and skew set by configure persist on the Paint for all later calls, and the
 * underline flag affects only drawPathText. Both drawing methods reset the canvas's shared path
 * when they finish.
 */
package rego.printlib.barcode;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import java.util.ArrayList;

import rego.printlib.export.TextAlign;
import rego.printlib.export.VerticalAlign;

public final class TextPrinter {
	
	/**
	 * Shared by every call, so settings applied by configure stay in force until configure runs
	 * again.
	 */
	private static Paint paint = new Paint();
	
	private static boolean underline = false;
	
	public static void configure(boolean bold, float skew, boolean underline)
	{
		paint.setFakeBoldText(bold);
		paint.setTextSkewX(skew);
		TextPrinter.underline = underline;
	}
	
	public static boolean drawPathText(PrintCanvas canvas, int x, int y, String text, int fontSize)
	{
		paint.setColor(Color.BLACK);
		paint.setTextSize(fontSize);
		paint.setStyle(Style.FILL);
		
		// The baseline sits fontSize minus 12 dots below the given top; for example, fontSize 24
		// at top 100 puts the baseline at 112. The path extends 2000 dots to the right to hold the
		// line.
		canvas.path.moveTo(canvas.toDotsX(x), canvas.toDotsY(y) + fontSize + (0 - 16 + 4));	// y coordinate is the top, so move down to the baseline
		canvas.path.lineTo(canvas.toDotsX(x) + 2000, canvas.toDotsY(y) + fontSize + (0 - 16 + 4));
		canvas.canvas.drawTextOnPath(text, canvas.path, 0, 0, paint);
		
		if(underline)
		{
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			// The underline is drawn at top plus fontSize, 12 dots below the baseline, and is as
			// long as the measured text bounds.
			canvas.canvas.drawLine(canvas.toDotsX(x), canvas.toDotsY(y) + fontSize, canvas.toDotsX(x) + bounds.width(), canvas.toDotsY(y) + fontSize, paint);
		}
		
		canvas.path.reset();
		
		return true;
	}
	
	/**
	 * startX, startY, stopX and stopY are the box's left, top, right and bottom edges. Text is
	 * split at newline characters, and any piece wider than the box is broken further. The height
	 * of the whole text's bounds sets the line pitch at height + 3.
	 */
	public static boolean drawWrappedText(PrintCanvas canvas, int startX, int startY, int stopX, int stopY, String text, int fontSize,
			TextAlign textAlign, VerticalAlign vertAlign)
	{
		paint.setColor(Color.BLACK);
		paint.setTextSize(fontSize); 
		paint.setStyle(Style.FILL);
		
		int x = 0, y = 0;
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		int height = bounds.height();
		
		String[] lines;
		int[] lineWidths;
		if(text.indexOf("\n") != -1)
		{
			lines = text.split("\n");
			lineWidths = new int[lines.length];
		} else {
			lines = new String[1];
			lines[0] = text;
			lineWidths = new int[1];
		}
		
		// A 3-dot inset; for example, a box from 10 to 110 leaves a maxWidth of 97.
		int maxWidth = stopX - startX - 3;
		
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0; i < lines.length; i++)
		{
			paint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
			lineWidths[i] = bounds.width();
			// lineCount is zero when a line fits, so only overlong lines are measured character by
			// character.
			int lineCount = (lineWidths[i] / maxWidth);
			
			if(lineCount > 0)
			{
				int start = 0;
				for(int a = 0; a <= lines[i].length(); a++)
				{
					paint.getTextBounds(lines[i], start, a, bounds);
					if(bounds.width() > maxWidth)
					{
						// When the prefix from start to a overflows, the piece ends two characters
						// before a and the next piece starts there. For example, overflowing at a
						// = 11 from start 0 emits characters 0 to 8 and restarts at 9.
						list.add(lines[i].substring(start, a - 2));
						start = a - 2;
					}
					if(a == lines[i].length())
					{
						list.add(lines[i].substring(start, lines[i].length()));
						break;
					}
				}
			} else {
				list.add(lines[i]);
			}
		}
		
		lines = new String[list.size()];
		list.toArray(lines);
		list = null;
		
		int fitCount = lines.length - 1;
		int lineIndex = 0;
		for(String str : lines)
		{
			// The parameters themselves are overwritten, so the override persists: with two or
			// more lines, every line is left-aligned and bottom alignment becomes middle.
			if(fitCount > 0)
			{
				textAlign = TextAlign.AT_LEFT;
				if(vertAlign == VerticalAlign.VT_BOTTOM)
					vertAlign = VerticalAlign.VT_MIDDLE;
			}
			// Left and right alignment keep a 3-dot inset from the box edges; centring subtracts
			// the line's measured width from the box's horizontal span and halves it.
			if(textAlign == TextAlign.AT_LEFT)
				x = startX + 3;
			else if(textAlign == TextAlign.AT_CENTER)
				x = (stopX + startX - lineWidths[lineIndex]) / 2;
			else if(textAlign == TextAlign.AT_RIGHT)
				x = stopX - lineWidths[lineIndex] - 3;
			
			if(vertAlign == VerticalAlign.VT_TOP)
			{
				y = startY + height + 3;	// move down by height
			}
			else if(vertAlign == VerticalAlign.VT_MIDDLE)
			{
				// For one line in a box from 100 to 200 with height 20, the baseline is (200 + 100
				// + 20) / 2 = 160. Extra lines shift the first baseline up by half of their total
				// pitch.
				y = (stopY + startY + height - ((lines.length - 1) * (height + 3))) / 2;	// move down below middle
			}
			else if(vertAlign == VerticalAlign.VT_BOTTOM)
			{
				// Only a single line reaches this branch, so fitCount is 0; for example, stopY 200
				// and height 20 give a baseline at 187.
				y = (stopY - (height / 2) - 3) - fitCount * height;	// move down to bottom - height
			}
			canvas.canvas.drawText(str, x, y, paint);
			// Both edges move down by one pitch, so the formulas above give the next line's
			// baseline.
			stopY += height + 3;	// move down to next line
			startY += height + 3;
			fitCount--;
			lineIndex++;
		}
		
		canvas.path.reset();
		
		return true;
	}
	
}
