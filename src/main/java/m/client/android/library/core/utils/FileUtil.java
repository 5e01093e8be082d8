/*
 * Deletes files or reads them by path, loading every byte at once.
 */
package m.client.android.library.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

	public static boolean removeFile(String path) {
		// Gives false, without throwing, when the file is missing or cannot be removed.
		return new File(path).delete();
	}

	public static byte[] readFile(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}
}
