/*
 * Reads a whole file into memory and decodes it with the named charset.
 */
package m.client.android.library.core.utils;

import java.io.IOException;

public class FileIoUtil {

	public static String readFile(String path, String charsetName) throws IOException {
		return new String(FileUtil.readFile(path), charsetName);
	}
}
