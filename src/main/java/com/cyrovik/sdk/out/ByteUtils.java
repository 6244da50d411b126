/*
 * Converts between hex text and byte arrays, using two uppercase hex digits per byte.
 */
package com.cyrovik.sdk.out;

import java.nio.ByteBuffer;
import java.util.Locale;

public class ByteUtils {

  public static byte[] hexStr2Byte(String hexStr) {
    if (hexStr == null) {
      return new byte[0];
    }
    // An odd length gets a leading zero, so "ABC" becomes the bytes 0x0A and 0xBC; null gives an
    // empty array.
    if (hexStr.length() % 2 != 0)
      hexStr = "0" + hexStr;

    ByteBuffer buffer = ByteBuffer.allocate(hexStr.length() / 2);
    for (int i = 0; i < hexStr.length(); i = i + 2) {
      String hex = "" + hexStr.charAt(i);
      hex = hex + hexStr.charAt(i + 1);
      // Characters that are not hex digits make parseInt throw a NumberFormatException.
      byte b = (byte) Integer.parseInt(hex, 16);
      buffer.put(b);
    }
    byte[] result = buffer.array();
    return result;
  }

  public static String byteArrayToHexString(byte[] bytes) {
    if (bytes == null) {
      return "";
    }
    StringBuffer s = new StringBuffer();

    for (int i = 0; i < bytes.length; i++) {
      s.append(byteToHex(bytes[i]));
    }
    return s.toString();
  }

  public static String byteToHex(byte b) {
    // Masking with 255 turns byte -1 into 255, shown as "FF", and single digits are zero-padded.
    String result = Integer.toHexString(b & 255);
    if (result.length() == 1) {
      result = "0" + result;
    }
    return result.toUpperCase(Locale.getDefault());
  }
}
