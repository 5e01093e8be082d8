/*
 * Reads string values the app saved in its default SharedPreferences.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class CommonLibUtil {

	/**
	 * 앱의 기본 SharedPreferences에 key로 저장된 값, 없으면 null
	 */
	public static String getVariableFromStorage(String key, Context context) {
		// A stored value that is not a String makes getString throw ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}
}
