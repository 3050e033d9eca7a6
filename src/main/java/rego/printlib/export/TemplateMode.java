/*
 * Names the page transfer modes by integer code; fromCode maps 0, 1 and 2 to a mode and returns
 * null for any other code.
 */
package rego.printlib.export;

public enum TemplateMode {
    TM_NONE(0), TM_DT_V1(1), TM_DT_V2(2);
    private TemplateMode(int type) {
    }

    public static TemplateMode fromCode(int code) {
    	TemplateMode vtype = null;
        switch (code) {
            case 0:
            	vtype = TM_NONE;
                break;
            case 1:
            	vtype = TM_DT_V1;
                break;
            case 2:
            	vtype = TM_DT_V2;
                break;
        }
        return vtype;
    }
}
