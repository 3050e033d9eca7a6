/*
 * Loads one printer's settings from the config XML asset and keeps its interface list, graphic
 * formats and stretch factors; Printer asks it which channel types and raster versions the device
 * supports.
 */
package rego.printlib.printdeviceorganizer.device;

import rego.printlib.printtype.PrintType;
import rego.printlib.printtype.TemplateLookup;

final class DeviceConfig {
	private String interfaceType;
	private String graphicType;

	public String stretch;

	public DeviceConfig(Printer printer) {
		TemplateLookup printConfig = new TemplateLookup();
		printConfig.printType = PrintType.PT_CONFIG;
		// These lookup results are discarded; only interface, graphic and stretch are kept.
		printConfig.getConfigValue(printer.printerName, "pagewidth");
		printConfig.getConfigValue(printer.printerName, "pagemode");
		printConfig.getConfigValue(printer.printerName, "paper");
		interfaceType = printConfig.getConfigValue(printer.printerName, "interface");
		graphicType = printConfig.getConfigValue(printer.printerName, "graphic");
		printConfig.getConfigValue(printer.printerName, "check");
		stretch = printConfig.getConfigValue(printer.printerName, "stretch");
	}

	public final boolean supportsInterface(String interfaceStr) {
		// Substring match, so an entry listing "bluetooth,usb" supports both; this needs an
		// interface entry for this printer or in general.
		return interfaceType.contains(interfaceStr);
	}

	public final boolean supportsGraphic(String graphicStr) {
		return graphicType.contains(graphicStr);
	}

}
