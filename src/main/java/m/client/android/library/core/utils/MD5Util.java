/*
 * Produces MD5 digests of byte arrays, or of whole files read into memory, as lowercase hex text.
 */
package m.client.android.library.core.utils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	public static String getDigest(String filePath) throws IOException {
		return getMD5Hash(FileUtil.readFile(filePath));
	}

	public static String getMD5Hash(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// Two zero-padded digits per byte, so 16 digest bytes always give 32 characters,
				// and a negative byte prints as its unsigned value, for example -1 as ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
