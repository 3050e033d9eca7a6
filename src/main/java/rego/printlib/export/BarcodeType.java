/*
 * Maps barcode kinds to the integer codes 65 through 76 and back.
 */
package rego.printlib.export;

public enum BarcodeType {
	BT_UPCA(65), BT_UPCE(66), BT_EAN13(67), BT_EAN8(68), BT_CODE39(69), BT_CODEITF(70),
	BT_CODEBAR(71), BT_CODE93(72), BT_CODE128(73), BT_PDF417(74), BT_QRcode(75), BT_DATAMATIC(76);

	BarcodeType(int value){
		this.value = value;
	}

	private int value;

	public final int getValue() { return value; }

	/**
	 * Scans every constant in turn; any code outside 65–76 gives null.
	 */
	public final static BarcodeType fromValue(int value){
		for (BarcodeType type : values()) {
			if (type.value == value)
				return type;
		}
		return null;
	}
}
