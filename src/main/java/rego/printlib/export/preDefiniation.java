/*
 * Holds the library version string as a public constant.
 */
package rego.printlib.export;

public class preDefiniation {
    public static final String SDK_VERSION = "3.0.02X";
}
