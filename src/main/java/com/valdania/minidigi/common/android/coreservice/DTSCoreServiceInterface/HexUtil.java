package com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface;

/**
 * Big-endian conversions between numbers, bytes and hex text.
 */
public class HexUtil {

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * The low len bytes of value, big-endian; 256 with len 1 gives 0x00.
	 */
	public static byte[] intToBytes(int value, int len) {
		return longToBytes(value, len);
	}

	public static byte[] longToBytes(long value, int len) {
		byte[] result = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			result[i] = (byte) value;
			value >>= 8;
		}
		return result;
	}

	/**
	 * Unsigned big-endian value of 1 to 4 bytes.
	 */
	public static int bytesToInt(byte[] bytes) {
		return (int) byteToLong(bytes);
	}

	public static long byteToLong(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | byteToInt(b);
		}
		return value;
	}

	/**
	 * 0 to 255.
	 */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * Two upper-case hex digits a byte; null gives an empty string.
	 */
	public static String bytesToHexStr(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				sb.append(HEX_DIGITS.charAt(byteToInt(b) >> 4)).append(HEX_DIGITS.charAt(b & 0x0F));
			}
		}
		return sb.toString();
	}

	public static byte[] hexStrToBytes(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}
}
