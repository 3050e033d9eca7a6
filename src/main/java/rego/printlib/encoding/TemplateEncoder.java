package rego.printlib.encoding;

import lib.util.hex.HexUtil;
import rego.printlib.printtype.TemplateLookup;

import java.io.UnsupportedEncodingException;

public final class TemplateEncoder {

	private TemplateLookup lookup = new TemplateLookup();

    private static byte[] cat(byte[] A, byte[] B) { 
        int aLen = A.length; 
        int bLen = B.length; 
        byte[] C= new byte[aLen+bLen]; 
        for (int i=0; i<A.length; i++) {
        	C[i-0] = A[i];
        }
        for (int j=0; j<B.length; j++) {
        	C[j+aLen] = B[j];
        }
        return C; 
    } 

	public byte[] encode(String printerName, String printerGroupName, Integer values[], String superScript, String charset)
	{
		byte[] pad = null;
		if(charset == null)
			charset = "gb2312";

		String ESCstring = lookup.getConfigValue(printerName, printerGroupName);
		if (ESCstring != null)
		{
			ESCstring = replacePlaceHolders(ESCstring, values);

			if (ESCstring != null)
			{
				if(ESCstring.startsWith("\""))
				{
					ESCstring = ESCstring.substring(0, ESCstring.lastIndexOf("\"", ESCstring.length()) + 1);
					ESCstring = ESCstring.substring(1, ESCstring.length() - 1);
					String a = null;
					
						if (values == null) {
							a = ESCstring;
						}
						else
						{switch (values.length)
						{
						case 1:
							a = String.format(ESCstring, values[0], superScript);
							break;
						case 2:
							a = String.format(ESCstring, values[0], values[1], superScript);
							break;
						case 3:
							a = String.format(ESCstring, values[0], values[1], values[2], superScript);
							break;
						case 4:
							a = String.format(ESCstring, values[0], values[1], values[2], values[3], superScript);
							break;
						case 5:
							a = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], superScript);
							break;
						case 6:
							a = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], superScript);
							break;
						case 7:
							a = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], values[6], superScript);
							break;
						case 8:
							a = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], superScript);
							break;
						case 9:
							a = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], superScript);
							break;
						case 10:
							a = String.format(ESCstring, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9], superScript);
							break;
						default:
							a = ESCstring;
							break;
						}
					}
					String b = a;
					a = "";
					int i = 0;
					do
					{
						if (b.charAt(i) == '\\')
						{
							// a backslash and the character after it become a line break
							a += "\r\n";
							i += 2;
						} else {
							a += b.substring(i, i + 1);
							i++;
						}
					} while (i < b.length());
					try {
						pad = a.getBytes(charset);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					pad = HexUtil.hexToBytes(ESCstring);
					byte[] superScriptBuffer = null;
					if (superScript != null)
					try {
						superScriptBuffer = superScript.getBytes(charset);
						pad = cat(pad, superScriptBuffer);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						pad = null;
					}
				}
			}
		}
		return pad;
	}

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
					String w = ESCstring.substring(offset + 1, j);
					String[] subPositions = w.split(",");

					if(w.contains("(")) {
						//
						// bit fields: the first character of each comma separated entry
						// is the start bit, the third character is the width in bits;
						// every entry consumes one value
						//
						
						int startbit=0;
						int m=0;
						int numberOfBits=0;
						int bits=0;
						for(String subPosition : subPositions) {
							startbit = Integer.valueOf("0" + subPosition.charAt(0));
							numberOfBits = Integer.valueOf("0" + subPosition.charAt(2));
							switch(numberOfBits)
							{
							case 0:
							case 1:
								bits = ((int)(valueArray[fieldIndex]) & 0x01) << startbit;
								m = bits | m;
								break;
							case 2:
								bits = ((int)(valueArray[fieldIndex]) & 0x03) << startbit;
								m = bits | m;
								break; 
							case 3:
								bits = ((int)(valueArray[fieldIndex]) & 0x07) << startbit;
								m = bits | m;
								break;
							case 4:
								bits = ((int)(valueArray[fieldIndex]) & 0x0f) << startbit;
								m = bits | m;
								break;
							default:
								// wider fields fall back to a single bit
								bits = ((int)(valueArray[fieldIndex]) & 0x01) << startbit;
								m = bits | m;
							}
							fieldIndex++;
						}
						fieldIndex--; // after the loop, we have one more count than the arglist - recover
						arg = String.format("%02x", m);
					}
					else if (subPositions.length > 2)
					{
						// a list of allowed values: use the matching one, else the first
						boolean found = false;
						for (String s1 : subPositions)
						{
							int s2 = Integer.parseInt(s1);
							if (s2 == valueArray[fieldIndex])
							{
								arg = String.format("%02x", Integer.parseInt(s1)); found = true;
								break;
							}
						}
						if (!found) arg = String.format("%02x", Integer.parseInt(subPositions[0]));
					}
					else
					{
						arg = getNextValue(Integer.parseInt(subPositions[0]), Integer.parseInt(subPositions[1]), valueArray[fieldIndex]);
					}
					buffer.append(arg);

					fieldIndex++;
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
		if ((max < min) || (value < min) || (value > max)) {
			return String.format("%02x", new Object[] { Integer.valueOf(min) });
		}
		return getIntAsHex(value);
	}

	private String getIntAsHex(int value)
	{
		return String.format("%02x", new Object[] { Integer.valueOf(value) });
	}
}
