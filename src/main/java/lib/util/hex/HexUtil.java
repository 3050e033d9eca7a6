package lib.util.hex;

public final class HexUtil {
  private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
  
  // two hex digits a byte: "1B40" gives { 0x1B, 0x40 }
  public static byte[] hexToBytes(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16); 
    return bytes;
  }
  
  // the first count bytes as hex digits
  public static String bytesToHex(byte[] bytes, int count) {
    StringBuilder hex = new StringBuilder(2 * count);
    for (int i = 0; i < count; i++)
      hex.append(DIGITS[(bytes[i] >> 4) & 0xF]).append(DIGITS[bytes[i] & 0xF]); 
    return hex.toString();
  }
}
