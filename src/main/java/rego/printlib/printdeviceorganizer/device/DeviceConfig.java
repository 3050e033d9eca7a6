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
		printConfig.getConfigValue(printer.address, "pagewidth");
		printConfig.getConfigValue(printer.address, "pagemode");
		printConfig.getConfigValue(printer.address, "paper");
		interfaceType = printConfig.getConfigValue(printer.address, "interface");
		graphicType = printConfig.getConfigValue(printer.address, "graphic");
		printConfig.getConfigValue(printer.address, "check");
		stretch = printConfig.getConfigValue(printer.address, "stretch");
	}

	public final boolean supportsInterface(String interfaceStr) {
		return interfaceType.contains(interfaceStr);
	}

	public final boolean supportsGraphic(String graphicStr) {
		return graphicType.contains(graphicStr);
	}

}
