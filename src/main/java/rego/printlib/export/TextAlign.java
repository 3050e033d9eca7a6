/*
 * Horizontal text alignment codes: fromCode maps 0 to left, 1 to center and 2 to right, and
 * returns null for any other code.
 */
package rego.printlib.export;

public enum TextAlign {
	AT_LEFT(0), AT_CENTER(1), AT_RIGHT(2);

	TextAlign(int type) {
	}

    public final static TextAlign fromCode(int code) {
    	TextAlign align = null;
        switch (code) {
            case 0:
            	align = AT_LEFT;
                break;
            case 1:
            	align = AT_CENTER;
                break;
            case 2:
            	align = AT_RIGHT;
                break;
        }
        return align;
    }
}
