/*
 * Abstract Activity base class that adds nothing to android.app.Activity.
 */
package m.client.android.library.core.view;

import android.app.Activity;

public abstract class AbstractActivity extends Activity {
}
