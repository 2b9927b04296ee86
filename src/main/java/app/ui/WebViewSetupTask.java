/*
 * Registers the viewer's jsInterface under the name "Android" for page scripts and installs a
 * client that calls pageLoaded when a page finishes. Then it loads content_viewer.html from the
 * app assets.
 */
package app.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This runnable initializes the web view and loads the HTML container.
 */
public class WebViewSetupTask implements Runnable {
	public final ContentViewer viewer;

	public WebViewSetupTask(ContentViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		viewer.webView.addJavascriptInterface(viewer.jsInterface, "Android");
		viewer.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The constructor's about:blank load also finishes, and it must not flush queued
				// scripts before the content page exists.
				if (!"about:blank".equals(url)) {
					viewer.pageLoaded();
				}
			}
		});
		viewer.webView.loadUrl("file:///android_asset/content_viewer.html");
	}
}
