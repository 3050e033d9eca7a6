/*
 * Vertical alignment codes: fromCode maps 0 to top, 1 to middle and 2 to bottom, and returns null
 * for any other code, such as 3 or -1.
 */
package rego.printlib.export;

public enum VerticalAlign {
	VT_TOP(0), VT_MIDDLE(1), VT_BOTTOM(2);

	VerticalAlign(int type) {
	}

    public final static VerticalAlign fromCode(int code) {
    	VerticalAlign align = null;
        switch (code) {
            case 0:
            	align = VT_TOP;
                break;
            case 1:
            	align = VT_MIDDLE;
                break;
            case 2:
            	align = VT_BOTTOM;
                break;
        }
        return align;
    }
}
