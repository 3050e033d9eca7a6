/*
 * Renders shapes onto an in-memory bitmap and turns the result into printer byte sequences. create
 * hands out one shared instance, rebuilding its bitmap only when the 24-dot aligned size or a
 * scale changes, and clears it to white. Drawing code then works through the public path and
 * canvas fields, with coordinates divided by the scales. setRotation, if wanted, must come after
 * create, which clears it. toRasterBytes rotates the bitmap, multiplies it by the scales,
 * thresholds every pixel into a 0/1 dot grid and hands that grid to one of three encoders chosen
 * by mode; each encoder packs dots into bytes, trims blank columns and wraps bands in escape
 * sequences.
 */
package rego.printlib.barcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;

import rego.printlib.export.RotateAngle;

public final class PrintCanvas {
   /**
    * One instance shared by all callers; a later create call reuses or replaces it, so an earlier
    * caller's canvas is overwritten.
    */
   private static PrintCanvas instance;
   private int width = 0;
   private int height = 0;
   /**
    * Drawing coordinates are divided by these scales and the finished bitmap is multiplied by
    * them, e.g. at scale 2 a point drawn at x 100 lands on dot 50 and comes out at 100 again.
    */
   private float scaleX = 1.0F;
   private float scaleY = 1.0F;
   /**
    * Shared with DrawTools; every user must reset it after drawing, or old shapes are repainted.
    */
   public Path path = new Path();
   public Canvas canvas;
   private Bitmap bitmap;
   private Bitmap scaledBitmap;
   /**
    * Null means no rotation; toRasterBytes passes it straight to Bitmap.createBitmap.
    */
   private Matrix rotateMatrix;

   public static PrintCanvas create(int width, int height, float scaleX, float scaleY) {
      // round both dimensions up to whole 24-dot bands
      int alignedWidth = (width + 23) / 24 * 24;
      int alignedHeight = (height + 23) / 24 * 24;
      // A new bitmap is allocated only when an aligned size or a scale differs, e.g. widths 97 and
      // 120 both align to 120 and reuse the same instance.
      if(instance == null || instance.width != alignedWidth || instance.height != alignedHeight || instance.scaleX != scaleX || instance.scaleY != scaleY) {
         instance = new PrintCanvas(alignedWidth, alignedHeight, scaleX, scaleY);
      }

      instance.canvas.drawColor(android.R.color.white);
      // Paints the whole aligned area white, so the previous job's drawing does not survive on a
      // reused instance.
      instance.reset(alignedWidth, alignedHeight);
      // Rotation from the previous job is dropped here, so setRotation must be called after
      // create.
      instance.rotateMatrix = null;
      return instance;
   }

   private PrintCanvas(int width, int height, float scaleX, float scaleY) {
      this.width = width;
      this.height = height;
      this.scaleX = scaleX;
      this.scaleY = scaleY;
      this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
      this.canvas = new Canvas(this.bitmap);
   }

   public final int toDotsX(float value) {
      // Truncates toward zero, e.g. value 10 at scale 1.5 gives dot 6.
      return (int)(value/this.scaleX);
   }

   public final int toDotsY(float value) {
      return (int)(value/this.scaleY);
   }

   // paints the whole canvas white
   private void reset(int width, int height) {
      Paint fillPaint = new Paint();
      fillPaint.setStrokeWidth(1.0F);
      fillPaint.setColor(Color.WHITE);
      fillPaint.setStyle(Style.FILL);
      RectF bounds = new RectF();
      bounds.left = 0.0F;
      bounds.top = 0.0F;
      bounds.right = width;
      bounds.bottom = height;
      // Reuses the shared path and resets it afterwards, so the path starts empty for DrawTools.
      this.path.addRect(bounds, Direction.CCW);
      this.canvas.drawPath(this.path, fillPaint);
      this.path.reset();
   }

   public final boolean setRotation(RotateAngle rotation) {
      // Replaces any earlier rotation rather than adding to it; the call always returns true.
      this.rotateMatrix = new Matrix();
      this.rotateMatrix.postRotate(rotation.getDegrees());
      return true;
   }

   public final byte[] toRasterBytes(int mode) {
      // Rotation is applied first, so the scaling below acts on the axes of the rotated image.
      this.scaledBitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), this.rotateMatrix, true);
      int sourceWidth = this.scaledBitmap.getWidth();
      int sourceHeight = this.scaledBitmap.getHeight();
      // Scaling is skipped only when both factors are exactly 1.
      if(this.scaleX != 1.0F || this.scaleY != 1.0F) {
         Matrix scaleMatrix = new Matrix();
         scaleMatrix.postScale(this.scaleX, this.scaleY);
         this.scaledBitmap = Bitmap.createBitmap(this.scaledBitmap, 0, 0, sourceWidth, sourceHeight, scaleMatrix, true);
      }

      if(this.scaledBitmap != null) {
         int picHeight = this.scaledBitmap.getHeight();
         int picWidth = this.scaledBitmap.getWidth();
         // Rows are rounded up to a multiple of 24 so that every encoder can read whole bands past
         // the last picture row; those extra rows keep Java's default of 0 and print blank, e.g.
         // height 50 gives 72 rows. The grid is indexed as [row][column].
         int[][] dots = new int[(picHeight + 23)/24*24][picWidth];
         Log.d("REGOLIB", "Pic width: " + picWidth + " Pic height: " + picHeight + " 2darray x:" + (picHeight + 23)/24*24 + "2darray y: " + picWidth);

         for(int x = 0; x < picWidth; ++x) {
            for(int y = 0; y < picHeight; ++y) {
               // getPixel returns packed ARGB; the alpha byte is never read.
               int pixel = this.scaledBitmap.getPixel(x, y);
               // weighted grey level; dark enough pixels become printed dots
               if((int)((pixel >> 16 & 255)*0.06 + (pixel >> 8 & 255)*0.77 + (pixel & 255)*0.18) <= 195) {
                  dots[y][x] = 1;
               } else {
                  // White (255, 255, 255) weighs in at 257, above 195, so it stays blank; black
                  // gives 0 and prints.
                  dots[y][x] = 0;
               }
            }
         }

         // Mode 1 selects 24-dot bands, mode 6 selects 8-dot bands, and every other value selects
         // the positioned raster encoder.
         if(mode == 1) {
            return this.buildBitImage24(dots, picWidth, picHeight);
         } else if(mode == 6) {
            return this.buildBitImage8(dots, picWidth, picHeight);
         } else {
            return this.buildRasterImage(dots, picWidth, picHeight);
         }
      } else {
         return null;
      }
   }

   // packs eight dots into one byte, the first dot in the highest bit
   private static byte packBits(int dot7, int dot6, int dot5, int dot4, int dot3, int dot2, int dot1, int dot0) {
      int bit7 = 0;
      int bit6 = 0;
      int bit5 = 0;
      int bit4 = 0;
      int bit3 = 0;
      int bit2 = 0;
      int bit1 = 0;
      int bit0 = 0;
      if(dot7 == 1) {
         bit7 = 128;
      }

      if(dot6 == 1) {
         bit6 = 64;
      }

      if(dot5 == 1) {
         bit5 = 32;
      }

      if(dot4 == 1) {
         bit4 = 16;
      }

      if(dot3 == 1) {
         bit3 = 8;
      }

      if(dot2 == 1) {
         bit2 = 4;
      }

      if(dot1 == 1) {
         bit1 = 2;
      }

      if(dot0 == 1) {
         bit0 = 1;
      }

      // Only a dot equal to exactly 1 sets its bit, e.g. dots 1,0,0,0,0,0,0,1 give 0x81, which as
      // a signed byte is -127.
      return (byte)(bit7 | bit6 | bit5 | bit4 | bit3 | bit2 | bit1 | bit0);
   }

   // counts the blank columns at the end of a band
   private static int countTrailingBlankColumns(byte[][] band, int rows, int length) {
      int count = 0;

      columns:
      for(int column = length - 1; column >= 0; --column) {
         for(int row = 0; row < rows; ++row) {
            if(band[row][column] != 0) {
               break columns;
            }
         }

         ++count;
      }

      return count;
   }

   // counts the blank columns at the start of a band
   private static int countLeadingBlankColumns(byte[][] band, int rows, int length) {
      int column = 0;

      columns:
      while(column < length) {
         for(int row = 0; row < rows; ++row) {
            if(band[row][column] != 0) {
               break columns;
            }
         }

         ++column;
      }

      return column;
   }

   // interleaves the band rows column by column
   private static byte[] toFlatArray(byte[][] band, int rows, int length) {
      byte[] result = new byte[rows * length];

      for(int column = 0; column < length; ++column) {
         for(int row = 0; row < rows; ++row) {
            // Each column's bytes stay together, top row first, e.g. with 3 rows column 0 fills
            // indexes 0 to 2 and column 1 fills 3 to 5; only the first length columns are copied.
            result[column * rows + row] = band[row][column];
         }
      }

      return result;
   }

   // interleaves the band rows for the columns from start to end
   private static byte[] extractRows(byte[][] band, int rows, int end, int start) {
      // The end argument comes before start; callers pass start no greater than end, and equal
      // values give an empty array.
      byte[] result = new byte[rows*(end - start)];
      int index = 0;

      for(int column = start; column < end; ++column) {
         for(int row = 0; row < rows; ++row) {
            result[index*rows + row] = band[row][column];
         }

         ++index;
      }

      return result;
   }

   /**
    * Encodes the grid as 24-dot bands, one escape command per printed band, between fixed start
    * and end sequences.
    */
   private byte[] buildBitImage24(int[][] dots, int width, int height) {
      int bands = (height + 23)/24;
      ArrayList<byte[]> commands = new ArrayList<>();
      byte[] lineFeed = new byte[1];
      lineFeed[0] = 10;
      byte[] start = new byte[3];
      start[0] = 27;
      start[1] = 51;
      start[2] = 0;
      byte[] end = new byte[2];
      end[0] = 27;
      end[1] = 50;
      // Reused for every band; each column's 24 dots become three bytes, top to bottom, and all
      // columns are overwritten each time, so nothing stale carries over.
      byte[][] bandBytes = new byte[3][width];
      int offset = 0;
      commands.add(start);
      // Running byte count of every queued command, used to size the result exactly.
      int total = start.length;

      int printWidth;
      for(int band = 0; band < bands; ++band) {
         for(int column = 0; column < width; ++column) {
            bandBytes[0][column] = packBits(dots[band*24][column], dots[band*24 + 1][column], dots[band*24 + 2][column], dots[band*24 + 3][column], dots[band*24 + 4][column], dots[band*24 + 5][column], dots[band*24 + 6][column], dots[band*24 + 7][column]);
            bandBytes[1][column] = packBits(dots[band*24 + 8][column], dots[band*24 + 9][column], dots[band*24 + 10][column], dots[band*24 + 11][column], dots[band*24 + 12][column], dots[band*24 + 13][column], dots[band*24 + 14][column], dots[band*24 + 15][column]);
            bandBytes[2][column] = packBits(dots[band*24 + 16][column], dots[band*24 + 17][column], dots[band*24 + 18][column], dots[band*24 + 19][column], dots[band*24 + 20][column], dots[band*24 + 21][column], dots[band*24 + 22][column], dots[band*24 + 23][column]);
         }

         // Trailing blank columns are not sent; a band with no ink at all becomes a plain feed.
         if((printWidth = width - countTrailingBlankColumns(bandBytes, 3, width)) == 0) {
            // blank band: ESC J feed of 24 dots
            byte[] feed = new byte[3];
            feed[0] = 27;
            feed[1] = 74;
            feed[2] = 24;
            commands.add(feed);
            total += feed.length;
         } else {
            // ESC * 33 with the column count
            byte[] header = new byte[5];
            header[0] = 27;
            header[1] = 42;
            header[2] = 33;
            // Column count goes low byte first, e.g. 300 columns give 44 then 1.
            header[3] = (byte)(printWidth % 256);
            header[4] = (byte)(printWidth/256);
            byte[] data;
            if((data = toFlatArray(bandBytes, 3, printWidth)) != null) {
               commands.add(header);
               commands.add(data);
               commands.add(lineFeed);
               total = total + header.length + data.length + lineFeed.length;
            }
         }
      }

      commands.add(end);
      // The end sequence is queued but not yet counted in total, hence the extra length here.
      byte[] result = new byte[total + end.length];

      for(byte[] command : commands) {
         for(int k = 0; k < command.length; ++k) {
            result[offset++] = command[k];
         }
      }

      return result;
   }

   /**
    * Encodes 24-dot bands like buildBitImage24, but also skips each band's leading blank columns
    * with a position command and merges runs of blank bands into one feed before the next printed
    * band.
    */
   private byte[] buildRasterImage(int[][] dots, int width, int height) {
      int bands = (height + 23)/24;
      ArrayList<byte[]> commands = new ArrayList<>();
      byte[] carriageReturn = new byte[1];
      carriageReturn[0] = 13;
      // printer setup sequence sent before the image
      byte[] start = new byte[32];
      start[0] = 27;
      start[1] = 29;
      start[2] = 30;
      start[3] = 6;
      start[4] = 1;
      start[5] = 1;
      start[6] = 27;
      start[7] = 29;
      start[8] = 31;
      start[9] = 27;
      start[10] = 64;
      start[11] = 27;
      start[12] = 116;
      start[13] = 1;
      start[14] = 27;
      start[15] = 54;
      start[16] = 27;
      start[17] = 82;
      // Indexes 18 and 21 keep Java's default value of 0.
      start[19] = 27;
      start[20] = 114;
      start[22] = 27;
      start[23] = 25;
      start[24] = 48;
      start[25] = 27;
      start[26] = 50;
      start[27] = 27;
      start[28] = 67;
      start[29] = 70;
      start[30] = 13;
      start[31] = 13;
      // closing sequence starting with ESC @
      byte[] end = new byte[11];
      end[0] = 27;
      end[1] = 64;
      end[2] = 27;
      end[3] = 29;
      end[4] = 30;
      end[5] = 6;
      end[6] = 1;
      // Index 7 keeps Java's default value of 0.
      end[8] = 27;
      end[9] = 29;
      end[10] = 31;
      byte[][] bandBytes = new byte[3][width];
      int offset = 0;
      commands.add(start);
      int total = start.length;
      // dots still to be fed before the next printed band
      int pendingFeed = 24;

      for(int band = 0; band < bands; ++band) {
         for(int column = 0; column < width; ++column) {
            bandBytes[0][column] = packBits(dots[band*24][column], dots[band*24 + 1][column], dots[band*24 + 2][column], dots[band*24 + 3][column], dots[band*24 + 4][column], dots[band*24 + 5][column], dots[band*24 + 6][column], dots[band*24 + 7][column]);
            bandBytes[1][column] = packBits(dots[band*24 + 8][column], dots[band*24 + 9][column], dots[band*24 + 10][column], dots[band*24 + 11][column], dots[band*24 + 12][column], dots[band*24 + 13][column], dots[band*24 + 14][column], dots[band*24 + 15][column]);
            bandBytes[2][column] = packBits(dots[band*24 + 16][column], dots[band*24 + 17][column], dots[band*24 + 18][column], dots[band*24 + 19][column], dots[band*24 + 20][column], dots[band*24 + 21][column], dots[band*24 + 22][column], dots[band*24 + 23][column]);
         }

         int printWidth;
         if((printWidth = width - countTrailingBlankColumns(bandBytes, 3, width)) != 0) {
            // ESC J feeds, split so each fits in one byte
            do {
               byte[] feed = new byte[3];
               feed[0] = 27;
               feed[1] = 74;
               feed[2] = (byte)(pendingFeed > 255?255:pendingFeed);
               commands.add(feed);
               total += feed.length;
            } while(pendingFeed > 255 && (pendingFeed -= 255) != 0);

            // Every printed band is preceded by at least a 24-dot feed, e.g. two blank bands
            // before a printed one give a single feed of 72.
            pendingFeed = 24;
            int leftMargin = countLeadingBlankColumns(bandBytes, 3, width);
            // ESC $ position, then ESC * 33 with the column count
            byte[] header = new byte[9];
            header[0] = 27;
            header[1] = 36;
            // The position is half the blank column count, low byte first, e.g. 101 blank columns
            // give 50 then 0.
            header[2] = (byte)(leftMargin/2 % 256);
            header[3] = (byte)(leftMargin/2/256);
            header[4] = 27;
            header[5] = 42;
            header[6] = 33;
            // Columns sent run from the left margin up to the last inked column, e.g. printWidth
            // 300 and margin 100 send 200.
            header[7] = (byte)((printWidth - leftMargin) % 256);
            header[8] = (byte)((printWidth - leftMargin)/256);
            byte[] data;
            if((data = extractRows(bandBytes, 3, printWidth, leftMargin)) != null) {
               commands.add(header);
               commands.add(data);
               commands.add(carriageReturn);
               total = total + header.length + data.length + carriageReturn.length;
            }
         } else {
            // A blank band emits nothing and only adds its height to the next feed; feed still
            // pending after the last printed band is never emitted.
            pendingFeed += 24;
         }
      }

      // drop the last carriage return, if a band was printed, and finish with a form feed
      if(commands.size() > 1) {
         // The removed carriage return was already counted in total, so its byte is reused by the
         // form feed; when nothing was printed, ++total counts that byte instead.
         commands.remove(commands.size() - 1);
      } else {
         ++total;
      }
      commands.add(new byte[]{12});
      commands.add(end);
      // As in the other encoders, only the end sequence is added on top of the running total.
      byte[] result = new byte[total + end.length];

      for(byte[] command : commands) {
         for(int k = 0; k < command.length; ++k) {
            result[offset++] = command[k];
         }
      }

      return result;
   }

   /**
    * Encodes the grid as 8-dot bands, one byte per column, using the same trimming and feed
    * pattern as buildBitImage24.
    */
   private byte[] buildBitImage8(int[][] dots, int width, int height) {
      // Rounded up, e.g. height 50 gives 7 bands reading rows 0 to 55, which lie within the 72
      // rows that toRasterBytes allocates.
      int bands = (height + 7)/8;
      ArrayList<byte[]> commands = new ArrayList<>();
      byte[] lineFeed = new byte[1];
      lineFeed[0] = 10;
      byte[] start = new byte[3];
      start[0] = 27;
      start[1] = 49;
      start[2] = 0;
      byte[] end = new byte[3];
      end[0] = 27;
      end[1] = 49;
      end[2] = 6;
      byte[][] bandBytes = new byte[1][width];
      int offset = 0;
      commands.add(start);
      int total = start.length;

      int printWidth;
      for(int band = 0; band < bands; ++band) {
         for(int column = 0; column < width; ++column) {
            // The shift by 3 is multiplication by 8, so band n covers rows 8n to 8n + 7.
            bandBytes[0][column] = packBits(dots[band << 3][column], dots[(band << 3) + 1][column], dots[(band << 3) + 2][column], dots[(band << 3) + 3][column], dots[(band << 3) + 4][column], dots[(band << 3) + 5][column], dots[(band << 3) + 6][column], dots[(band << 3) + 7][column]);
         }

         if((printWidth = width - countTrailingBlankColumns(bandBytes, 1, width)) == 0) {
            // blank band: ESC J feed of 8 dots
            byte[] feed = new byte[3];
            feed[0] = 27;
            feed[1] = 74;
            feed[2] = 8;
            commands.add(feed);
            total += feed.length;
         } else {
            // ESC K with the column count
            byte[] header = new byte[4];
            header[0] = 27;
            header[1] = 75;
            // Column count goes low byte first, e.g. 260 columns give 4 then 1.
            header[2] = (byte)(printWidth % 256);
            header[3] = (byte)(printWidth/256);
            byte[] data;
            if((data = toFlatArray(bandBytes, 1, printWidth)) != null) {
               commands.add(header);
               commands.add(data);
               commands.add(lineFeed);
               total = total + header.length + data.length + lineFeed.length;
            }
         }
      }

      commands.add(end);
      byte[] result = new byte[total + end.length];

      for(byte[] command : commands) {
         for(int k = 0; k < command.length; ++k) {
            result[offset++] = command[k];
         }
      }

      return result;
   }
}
