package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * The content viewer brings text to the user. Scripts sent before a page is loaded are queued.
 */
public class ContentViewer {
	public static Logger log = Logger.getLogger(ContentViewer.class.getName());
	public WebView webView;
	public boolean ready = false;
	public boolean loaded = false;
	public Queue<String> pendingCalls = new LinkedList<String>();
	public Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Starts on about:blank so runScript can tell that the content page has not loaded yet.
	 */
	public ContentViewer(Activity activity) {
		webView = activity.findViewById(R.id.webview);
		webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.loadUrl("about:blank");
	}

	/**
	 * Until the content page has loaded, scripts are only added to pendingCalls; pageLoaded replays
	 * them. The ';' ends the statement for scripts that lack one. evaluateJavascript must run on
	 * the UI thread.
	 */
	public void runScript(String script) {
		if (!loaded) {
			log.info("Deferring function: " + script);
			pendingCalls.add(script);
		} else {
			webView.evaluateJavascript(script + ";", null);
		}
	}

	/**
	 * Called when the content page has loaded: runs the scripts queued before, in order.
	 */
	public void pageLoaded() {
		loaded = true;
		while (!pendingCalls.isEmpty()) {
			runScript(pendingCalls.poll());
		}
	}

	public BibleJsBridge jsInterface;
}
