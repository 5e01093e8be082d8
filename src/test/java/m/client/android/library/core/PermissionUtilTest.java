/*
 * Robolectric tests for PermissionUtil. They check which permissions a feature name needs, how
 * stored settings remove some of them, that only denied permissions are requested, and how results
 * are verified.
 */
package m.client.android.library.core;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import m.client.android.library.core.utils.PermissionUtil;
import m.client.android.library.core.view.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Test
	public void necessaryPermissionsFollowTheFirstMatchingKeywordAndStoredSettings() {
		String[] storage = { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE };
		// "media.camera" needs the camera plus both storage permissions.
		assertArrayEquals(new String[] { CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE }, PermissionUtil.getNecessaryPermissions("media.camera"));
		// Matching ignores case: "MEDIA.FILE" gives the same result as the lower-case name.
		assertArrayEquals(storage, PermissionUtil.getNecessaryPermissions("MEDIA.FILE"));
		assertArrayEquals(new String[] { READ_PHONE_STATE, READ_PHONE_NUMBERS }, PermissionUtil.getNecessaryPermissions("WN2InfoDevice"));
		assertNull(PermissionUtil.getNecessaryPermissions("NAVIGATION"));
		Locale locale = Locale.getDefault();
		// Under a Turkish default locale, "i".toUpperCase() gives a dotted capital I, so this
		// checks that matching does not depend on the default locale.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertArrayEquals(storage, PermissionUtil.getNecessaryPermissions("media.file"));
		} finally {
			Locale.setDefault(locale);
		}

		// Both stored settings are the string "true"; device and zip names then need nothing,
		// while phone, DB and FILE names are unaffected.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("KEY_IGNORE_PERMISSION_DEVICE", "true").putString("KEY_IGNORE_PERMISSION_ZIP", "true").commit();
		assertNull(PermissionUtil.getNecessaryPermissions(activity, "WN2InfoDevice"));
		assertArrayEquals(new String[] { READ_PHONE_STATE, READ_PHONE_NUMBERS }, PermissionUtil.getNecessaryPermissions(activity, "WN2InfoPhone"));
		assertNull(PermissionUtil.getNecessaryPermissions(activity, "ZIP.unzip"));
		assertArrayEquals(storage, PermissionUtil.getNecessaryPermissions(activity, "DB.open"));
		assertArrayEquals(storage, PermissionUtil.getNecessaryPermissions(activity, "FILE.copy"));
	}

	@Test
	public void checkPermissionsRequestsOnlyTheDeniedOnesOrGrantsAtOnce() {
		int[] granted = { 0 };
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		// CAMERA is granted and RECORD_AUDIO is not, so only RECORD_AUDIO is requested, with code
		// 7, and the callback does not run.
		PermissionUtil.checkPermissions(activity, new String[] { CAMERA, RECORD_AUDIO }, 7, () -> granted[0]++);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { RECORD_AUDIO }, request.requestedPermissions);
		assertEquals(7, request.requestCode);
		assertEquals(0, granted[0]);

		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(other.getApplication()).grantPermissions(RECORD_AUDIO);
		// CAMERA, granted above, and RECORD_AUDIO, granted now, both count here, so the callback
		// runs once and nothing is requested.
		PermissionUtil.checkPermissions(other, new String[] { CAMERA, RECORD_AUDIO }, 7, () -> granted[0]++);
		assertEquals(1, granted[0]);
		assertNull(shadowOf(other).getLastRequestedPermission());
	}

	@Test
	public void verifyPermissionsNeedsAtLeastOneResultAndAllGranted() {
		int denied = PackageManager.PERMISSION_DENIED, ok = PackageManager.PERMISSION_GRANTED;
		// An empty result array counts as not granted.
		assertFalse(PermissionUtil.verifyPermissions(new int[0]));
		assertFalse(PermissionUtil.verifyPermissions(new int[] { ok, denied }));
		assertTrue(PermissionUtil.verifyPermissions(new int[] { ok, ok }));
	}
}
