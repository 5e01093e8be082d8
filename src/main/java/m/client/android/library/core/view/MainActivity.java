/*
 * Activity whose only content is a WebView made in onCreate; getWebView gives null until onCreate
 * has run.
 */
package m.client.android.library.core.view;

import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends AbstractActivity {

	private WebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
	}

	public WebView getWebView() {
		return webView;
	}
}
