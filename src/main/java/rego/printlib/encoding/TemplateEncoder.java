/*
 * Builds a printer command as bytes from a template looked up by printer and command name. Each
 * bracketed placeholder in the template is first replaced by hex digits computed from the values.
 * A template in double quotes is then treated as a format string filled with the values and text,
 * with each backslash and the character after it turned into CRLF, and encoded in the charset. Any
 * other template is parsed as hex and the text's bytes are appended. Returns null when no template
 * is found or the charset is unsupported.
 */
package rego.printlib.encoding;

import lib.util.hex.HexUtil;
import rego.printlib.printtype.TemplateLookup;

import java.io.UnsupportedEncodingException;

public final class TemplateEncoder {

	private TemplateLookup lookup = new TemplateLookup();

    /**
     * Returns a new array holding A's bytes followed by B's.
     */
    private static byte[] cat(byte[] A, byte[] B) { 
        int aLen = A.length; 
        int bLen = B.length; 
        byte[] C= new byte[aLen+bLen]; 
        for (int i=0; i<A.length; i++) {
        	C[i] = A[i];
        }
        for (int j=0; j<B.length; j++) {
        	C[j+aLen] = B[j];
        }
        return C; 
    } 

	public byte[] encode(String printerName, String commandName, Integer values[], String text, String charset)
	{
		byte[] pad = null;
		if(charset == null)
			charset = "gb2312";

		String ESCstring = lookup.getConfigValue(printerName, commandName);
		if (ESCstring != null)
		{
			ESCstring = replacePlaceHolders(ESCstring, values);

			if (ESCstring != null)
			{
				if(ESCstring.startsWith("\""))
				{
					// Drops anything after the last quote and then the enclosing quotes; for
					// example, "ab" followed by x becomes ab.
					ESCstring = ESCstring.substring(0, ESCstring.lastIndexOf("\"", ESCstring.length()) + 1);
					ESCstring = ESCstring.substring(1, ESCstring.length() - 1);
					String command = null;
					
						if (values == null) {
							command = ESCstring;
						}
						else
						{switch (values.length)
						{
						case 1:
							command = String.format(ESCstring, values[0], text);
							break;
						case 2:
							command = String.format(ESCstring, values[0], values[1], text);
							break;
						case 3:
							command = String.format(ESCstring, values[0], values[1], values[2], text);
							break;
						case 4:
							command = String.format(ESCstring, values[0], values[1], values[2], values[3], text);
							break;
						case 5:
							command = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], text);
							break;
						case 6:
							command = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], text);
							break;
						case 7:
							command = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], values[6], text);
							break;
						case 8:
							command = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], text);
							break;
						case 9:
							command = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], text);
							break;
						case 10:
							command = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9], text);
							break;
						default:
							command = ESCstring;
							break;
						}
					}
					String formatted = command;
					command = "";
					int i = 0;
					// The body runs before the length test, so formatted must hold at least one
					// character.
					do
					{
						if (formatted.charAt(i) == '\\')
						{
							// a backslash and the character after it become a line break
							command += "\r\n";
							i += 2;
						} else {
							command += formatted.substring(i, i + 1);
							i++;
						}
					} while (i < formatted.length());
					try {
						pad = command.getBytes(charset);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					// The substituted template is hex text; when text is null, only its bytes are
					// returned.
					pad = HexUtil.hexToBytes(ESCstring);
					byte[] textBytes = null;
					if (text != null)
					try {
						textBytes = text.getBytes(charset);
						pad = cat(pad, textBytes);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						pad = null;
					}
				}
			}
		}
		return pad;
	}

	/**
	 * Copies text outside brackets unchanged and replaces each placeholder with hex digits,
	 * consuming values in order through fieldIndex. The inner while handles placeholders that
	 * follow one another directly. A placeholder containing "(" holds bit fields, one with more
	 * than two comma-separated entries is a list of allowed values, and any other is a min,max
	 * range.
	 */
	private String replacePlaceHolders(String ESCstring, Integer[] valueArray)
	{
			StringBuffer buffer = new StringBuffer();
			String openArgIndicator = "[";
			String closeArgIndicator = "]";
			String arg = null;

			int fieldIndex = 0;
			int i = 0;
			int offset = 0;
			for (;
					(offset < ESCstring.length()) && 
					((i = ESCstring.indexOf(openArgIndicator, offset)) != -1); )
			{
				buffer.append(ESCstring.substring(offset, i));

				offset = i;
				while (openArgIndicator.charAt(0) == ESCstring.charAt(offset))
				{
					int j = ESCstring.indexOf(closeArgIndicator, offset);
					String placeHolder = ESCstring.substring(offset + 1, j);
					String[] subPositions = placeHolder.split(",");

					if(placeHolder.contains("(")) {
						//
						// bit fields: the first character of each comma separated entry
						// is the start bit, the third character is the width in bits;
						// every entry consumes one value
						//
						
						int startbit=0;
						int packed=0;
						int numberOfBits=0;
						int bits=0;
						for(String subPosition : subPositions) {
							// Each entry's first character is its start bit and its third
							// character is its width. For example, [0(1),1(2)] with values {1, 2}
							// packs 1 | (2 << 1) = 5, giving "05". A non-digit in either position
							// throws NumberFormatException.
							startbit = Integer.valueOf("0" + subPosition.charAt(0));
							numberOfBits = Integer.valueOf("0" + subPosition.charAt(2));
							switch(numberOfBits)
							{
							case 0:
							case 1:
								bits = (valueArray[fieldIndex] & 0x01) << startbit;
								packed = bits | packed;
								break;
							case 2:
								bits = (valueArray[fieldIndex] & 0x03) << startbit;
								packed = bits | packed;
								break; 
							case 3:
								bits = (valueArray[fieldIndex] & 0x07) << startbit;
								packed = bits | packed;
								break;
							case 4:
								bits = (valueArray[fieldIndex] & 0x0f) << startbit;
								packed = bits | packed;
								break;
							default:
								// wider fields fall back to a single bit
								bits = (valueArray[fieldIndex] & 0x01) << startbit;
								packed = bits | packed;
							}
							fieldIndex++;
						}
						// The loop advanced once per entry; stepping back offsets the shared
						// increment below, so the net advance is one per entry.
						fieldIndex--; // after the loop, we have one more count than the arglist - recover
						// %02x yields more than two digits once packed exceeds 0xff.
						arg = String.format("%02x", packed);
					}
					else if (subPositions.length > 2)
					{
						// a list of allowed values: use the matching one, else the first
						boolean found = false;
						// For example, [0,1,2] with value 2 gives "02", while value 5 falls back
						// to the first entry, "00".
						for (String listed : subPositions)
						{
							int listedValue = Integer.parseInt(listed);
							if (listedValue == valueArray[fieldIndex])
							{
								arg = String.format("%02x", listedValue); found = true;
								break;
							}
						}
						if (!found) arg = String.format("%02x", Integer.parseInt(subPositions[0]));
					}
					else
					{
						// Needs exactly two entries; for example, [1,8] with value 12 is out of
						// range and yields "01".
						arg = getNextValue(Integer.parseInt(subPositions[0]), Integer.parseInt(subPositions[1]), valueArray[fieldIndex]);
					}
					buffer.append(arg);

					fieldIndex++;
					// When the placeholder closes the template, scanning stops and the tail
					// appended below is empty.
					if ((offset = j + closeArgIndicator.length()) >= ESCstring.length())
					{
						break;
					}
				}
			}

			buffer.append(ESCstring.substring(offset));

			return buffer.toString();
	}

	private String getNextValue(int min, int max, int value)
	{
		// min is also returned when max is below min.
		if ((max < min) || (value < min) || (value > max)) {
			return String.format("%02x", min);
		}
		return getIntAsHex(value);
	}

	private String getIntAsHex(int value)
	{
		return String.format("%02x", value);
	}
}
