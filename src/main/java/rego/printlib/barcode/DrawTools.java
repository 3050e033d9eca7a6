package rego.printlib.barcode;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path.Direction;
import android.graphics.RectF;

public final class DrawTools {
   /**
    * Static, so its settings persist across canvases and calls.
    */
   private static Paint paint = new Paint();

   public static void setStrokeWidth(int size) {
      paint.setStrokeWidth(size);
   }

   public static void setStyle(Style style) {
      // Colour is set only here; setFill changes the style alone.
      paint.setColor(Color.BLACK);
      paint.setStyle(style);
   }

   public static void setAntiAlias(boolean antiAlias) {
      paint.setAntiAlias(antiAlias);
   }

   public static void setFill(boolean fill) {
      if(fill) {
         paint.setStyle(Style.FILL);
      } else {
         paint.setStyle(Style.STROKE);
      }
   }

   public static boolean drawLine(PrintCanvas canvas, int x1, int y1, int x2, int y2) {
      canvas.path.moveTo(canvas.toDotsX(x1), canvas.toDotsY(y1));
      canvas.path.lineTo(canvas.toDotsX(x2), canvas.toDotsY(y2));
      canvas.canvas.drawPath(canvas.path, paint);
      // The path belongs to the canvas; without this reset, the next shape would be painted
      // together with this line again.
      canvas.path.reset();
      return true;
   }

   public static boolean drawCircle(PrintCanvas canvas, int cx, int cy, int radius) {
      // The circle is the oval in its bounding square, e.g. centre (10, 10) and radius 5 give
      // bounds 5, 5 to 15, 15.
      return drawOval(canvas, cx - radius, cy - radius, cx + radius, cy + radius);
   }

   public static boolean drawRect(PrintCanvas canvas, int left, int top, int right, int bottom) {
      RectF rect = new RectF();
      // Each edge is divided by the canvas scale and truncated, e.g. left 15 at scale 2 becomes
      // dot 7.
      rect.left = canvas.toDotsX(left);
      rect.top = canvas.toDotsY(top);
      rect.right = canvas.toDotsX(right);
      rect.bottom = canvas.toDotsY(bottom);
      canvas.path.addRect(rect, Direction.CCW);
      canvas.canvas.drawPath(canvas.path, paint);
      canvas.path.reset();
      return true;
   }

   public static boolean drawOval(PrintCanvas canvas, int left, int top, int right, int bottom) {
      RectF rect = new RectF();
      rect.left = canvas.toDotsX(left);
      rect.top = canvas.toDotsY(top);
      rect.right = canvas.toDotsX(right);
      rect.bottom = canvas.toDotsY(bottom);
      canvas.path.addOval(rect, Direction.CCW);
      canvas.canvas.drawPath(canvas.path, paint);
      canvas.path.reset();
      return true;
   }
}
