package com.valdania.minidigi.common.android.coreservice.DTSCoreServiceInterface;

/**
 * Byte array slicing, joining and copying.
 */
public class BytesUtil {

	/**
	 * A copy of len bytes of src from start, or null where that range does not lie inside src.
	 */
	public static byte[] subBytes(byte[] src, int start, int len) {
		if (src == null || start < 0 || len < 0 || start + len > src.length) {
			return null;
		}
		byte[] result = new byte[len];
		System.arraycopy(src, start, result, 0, len);
		return result;
	}

	public static byte[] concatBytes(byte[] first, byte[] second) {
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Copies all of src into dest at destPos.
	 */
	public static void bytesCopy(byte[] src, byte[] dest, int destPos) {
		System.arraycopy(src, 0, dest, destPos, src.length);
	}

	/**
	 * Widens src into the first len bytes of dest, zero bytes in front, so its big-endian value
	 * stays.
	 */
	public static void fillZeroToBytes(byte[] src, byte[] dest, int len) {
		for (int i = 0; i < len - src.length; i++) {
			dest[i] = 0;
		}
		bytesCopy(src, dest, len - src.length);
	}
}
