/*
 * Stores a cell's position and size, and lets one cell take over another's width, after which the
 * other cell is marked inactive.
 */
package rego.printlib.barcode;

final class Cell {
   private boolean active;
   private int x;
   private int y;
   private int width;
   private int height;

   public Cell(int x, int y, int width, int height, boolean active) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.active = true;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   // adds the other cell's width to this one and deactivates it
   public final void absorb(Cell other) {
      // Only an active cell grows; once a cell has been absorbed, its own absorb calls change
      // nothing.
      if(this.active) {
         this.width += other.width;
         other.active = false;
      }

   }
}
