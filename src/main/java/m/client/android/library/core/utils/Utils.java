/*
 * Turns a url into a local file path.
 */
package m.client.android.library.core.utils;

public class Utils {

	/**
	 * URL이 가리키는 로컬 파일 경로 (file:// 및 ?query, #fragment 제거), 일반 경로는 그대로
	 */
	public static String getFileNameFromUrl(String url) {
		String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
		return path.split("[?#]", 2)[0];
	}
}
