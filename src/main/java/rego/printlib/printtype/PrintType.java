/*
 * Selects which bundled XML asset TemplateLookup reads: command, config or page-mode templates.
 */
package rego.printlib.printtype;

public enum PrintType {
    PT_COMMAND(0), PT_CONFIG(1), PT_PAGEMODE(2);

    PrintType(int type) {
    }
}
