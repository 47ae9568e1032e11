/*
 * Converts bytes to uppercase hex, two characters per byte with the high nibble first, and
 * converts such text back to bytes.
 */
package com.renrabex.becp.util;

/**
 * 报文十六进制编码工具
 */
public class Util {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String byteToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// The mask removes sign extension: byte -1 shifted right stays -1, and masking gives
			// 15, so the byte prints as FF.
			hex.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return hex.toString();
	}

	public static byte[] hexToByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
