/*
 * Holds the list of supported printer model names and the USB vendor/product id pairs, and answers
 * whether a given USB id pair belongs to a supported printer.
 */
package rego.printlib.printdeviceorganizer.interacion;

public final class PrinterModels
{
    /*! Names of the supported printer models */
    private static final String[] supportedModels =
    {
        "MPT-II",    "MPT-III",
        "RG-E48",    "E48",
        "RG-E80",    "E80",
        "RG-E112",   "E112",
        "RG-POS88V", "POS88V",
        "EPT-561"
    };

    /*! USB vendor/product id pairs of the supported printers */
    private static int[][] ids =
    {
        { 0x067b, 0x2303 },
        { 0x0fe6, 0x811e },
        { 0x0483, 0x5720 }
    };

    /**
     * Searches the ids rows in order, and both values must match in the same row. For example,
     * vendor 0x0483 with product 0x5720 matches the third row, while 0x0483 with 0x2303 matches
     * none.
     */
    public static boolean isSupported(int vendorId, int productId) {
        boolean check = false;
        for (int i = 0; i < ids.length; i++) {
            if ((ids[i][0] == vendorId) && (ids[i][1] == productId))
            {
                check = true;
                break;
            }
        }
        return check;
    }

}
