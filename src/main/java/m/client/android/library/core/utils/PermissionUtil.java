/*
 * Maps action names to Android runtime permissions and asks for any that are missing.
 * getNecessaryPermissions upper-cases an action string and tests keywords in a fixed order to pick
 * a permission array. It returns null when no keyword matches or a stored ignore flag applies.
 * checkPermissions keeps only the given permissions not yet held, then either asks the system for
 * them through the activity or calls the listener at once. verifyPermissions checks a grant-result
 * array, and all methods are static with no shared state.
 */
package m.client.android.library.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IRequestPermissionsListener;

public class PermissionUtil {
    public static final int REQUEST_PERMISSION_STATE = 999;

    public static boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        if (grantResults.length < 1) {
            // An empty result array yields false, so an interrupted request is never read as a
            // grant.
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // A single denial decides the outcome: {GRANTED, DENIED} returns false.
                return false;
            }
        }
        return true;
    }

    /**
     * 권한 설정에 대한 체크 및 요청
     * @param permissions 확인이 필요한 권한
     * @param requestCode onRequestPermissionsResult가 불릴때 구분하기 위한 값
     * @return 항상 true
     * @implNote permissionGranted()가 불릴 수 있도록 IRequestPermissionsListener를 구현하십시오
     */
    public static boolean checkPermissions(AbstractActivity activity, String[] permissions, int requestCode, final IRequestPermissionsListener permissionsListener) {
        // Only permissions the activity does not hold yet are collected, so the system dialog asks
        // for just those.
        ArrayList<String> denied_list = new ArrayList<>();
        for (String permission : permissions) {
            if ((PermissionChecker.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)) {
                // 권한 부여 거부에 대해 denied_list 추가
                denied_list.add(permission);
            }
        }

        // 거부당한 권한이 있는경우. 권한 요청
        if (denied_list.size() > 0) {
            // With anything missing, the listener is not called here; the outcome must be handled
            // where the activity receives requestCode.
            String[] denied_permissions = new String[denied_list.size()];
            denied_permissions = denied_list.toArray(denied_permissions);
            // 권한 요청
            ActivityCompat.requestPermissions(activity, denied_permissions, requestCode);
        } else {
            // When every permission is already held, including an empty input array, the listener
            // fires synchronously before returning.
            permissionsListener.permissionGranted();
            return true;
        }

        return true;
    }

    public static String[] getNecessaryPermissions(@NonNull String action) {
        // Without a context the stored ignore flags cannot be read, so WN2INFODEVICE and ZIP
        // actions always get their permissions.
        return getNecessaryPermissions(null, action);
    }

    public static String[] getNecessaryPermissions(Context context, @NonNull String action) {
        // Stays null when no branch matches, which callers get back as "no permission needed".
        String[] necessaryPermissions = null;
        // Upper-casing with Locale.ROOT makes matching case-insensitive and independent of the
        // device locale. The first matching branch wins, so an action containing both MEDIA and QR
        // takes the storage branch, never the camera-only QR branch.
        String key = action.toUpperCase(Locale.ROOT);
        if (key.contains("3RD") && (key.contains("SPEECH") || key.contains("STT"))) { // 3RD 플러그인 SPEECH
            necessaryPermissions = new String[] {Manifest.permission.RECORD_AUDIO};
        } else if (key.contains("MEDIA") && (key.contains("RECORD") || key.contains("AUDIO"))) { // 오디오 녹음
            necessaryPermissions = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (key.contains("MEDIA") && (key.contains("CAMERA") || key.contains("PHOTO") || key.contains("MOVIE"))) { // 사진 및 동영상 녹화
            necessaryPermissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (key.contains("MEDIA") || key.contains("INSTALL")) { // 그 밖의 MEDIA, INSTALL
            necessaryPermissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (key.contains("WN2INFOPHONE") || key.contains("WN2INFODEVICE")) { // 디바이스 정보 읽기
            if (context != null) { // 컨텍스트가 있을 시 변수값 읽기
                String ignorePermissionDevice = CommonLibUtil.getVariableFromStorage("KEY_IGNORE_PERMISSION_DEVICE", context);
                // The flag is honoured only when its stored value parses as true and the key is a
                // WN2INFODEVICE action; WN2INFOPHONE still gets phone permissions. The early
                // return gives null.
                if (!TextUtils.isEmpty(ignorePermissionDevice) && Boolean.parseBoolean(ignorePermissionDevice) && key.contains("WN2INFODEVICE")) {
                    return necessaryPermissions;
                }
            }

            // From Android R onward the phone number permission is requested alongside
            // READ_PHONE_STATE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                necessaryPermissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS};
            } else {
                necessaryPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
            }
        } else if (key.contains("DB") || key.contains("ZIP") || key.contains("FILE")) { // DB 파일, ZIP 파일, 파일
            if (context != null) { // 컨텍스트가 있을 시 변수값 읽기
                String ignorePermission = CommonLibUtil.getVariableFromStorage("KEY_IGNORE_PERMISSION_ZIP", context);
                // Only ZIP actions can skip storage permissions this way; DB and FILE actions
                // always receive them.
                if (!TextUtils.isEmpty(ignorePermission) && Boolean.parseBoolean(ignorePermission) && key.contains("ZIP")) {
                    return necessaryPermissions;
                }
            }

            necessaryPermissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (key.contains("QR") || key.contains("WNCONTROLFLASH")) { // QR 코드, 플래시
            necessaryPermissions = new String[] {Manifest.permission.CAMERA};
        } else if (key.contains("LOCATION")) { // 위치 정보
            necessaryPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        } else if (key.contains("3RD") && key.contains("PKI.RAON")) { // 3RD 플러그인 RAON PKI
            necessaryPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (key.contains("3RD") && (key.contains("XECUREPASS") || key.contains("HANCOM"))) { // 3RD 플러그인 HANCOM XecurePass
            // USE_BIOMETRIC is added only on Android P and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                necessaryPermissions = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.USE_FINGERPRINT, Manifest.permission.USE_BIOMETRIC};
            } else {
                necessaryPermissions = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.USE_FINGERPRINT};
            }
        } else if (key.contains("3RD") && (key.contains("FINGERPRINT.BASIC") || key.contains("FINGERPRINT"))) { // 3RD 플러그인 FINGERPRINT 생체인식처리
            Logger.e(key);
            // As in the branch above, USE_BIOMETRIC is added only from Android P; earlier versions
            // get READ_PHONE_STATE with USE_FINGERPRINT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                necessaryPermissions = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT};
            } else {
                necessaryPermissions = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_FINGERPRINT};
            }
        }

        // May be null, so callers must check before passing the result to checkPermissions, which
        // iterates over it.
        return necessaryPermissions;
    }

}
