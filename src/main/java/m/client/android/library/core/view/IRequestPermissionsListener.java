/*
 * Callback that takes no arguments, run when the requested permissions are granted.
 */
package m.client.android.library.core.view;

public interface IRequestPermissionsListener {
	void permissionGranted();
}
