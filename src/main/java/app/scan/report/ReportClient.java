/*
 * Builds an XML report of device details plus caller-supplied content, checks that the report host
 * resolves, and posts the report. sendReport drives the flow: it assembles the XML, runs
 * HostLookup on a thread with a four-second wait, then hands the configured connection to
 * ReportPoster on a second thread and blocks until that thread ends. ReportPoster calls
 * parseResponse, which writes into the same ReportResult that sendReport returns, so the result
 * reflects the server's reply only after that join. The URL is parsed once per instance from the
 * static reportUrl.
 */
package app.scan.report;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import app.storage.BibleConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReportClient {
    public static Logger logger = Logger.getLogger(ReportClient.class.getName());

    /** Where reports are posted; the host of this URL is looked up before posting. */
    public static String reportUrl = "http://report-server.example/db/reports/report.php";

    public URL url;

	public ReportClient() {
		try {
			this.url = new URL(reportUrl);
		} catch (MalformedURLException e) {
			// A malformed reportUrl fails here, at construction, as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Null and empty input both give an empty string. Otherwise only the first character changes,
	 * so samsung becomes Samsung.
	 */
	public final String capitalizeFirst(String str) {
		if (str == null) return "";
		if (str.length() == 0) return "";
		char first = str.charAt(0);
		if (Character.isUpperCase(first)) return str;
	    return String.valueOf(Character.toUpperCase(first)) + str.substring(1);
	}

	/**
	 * Builds an XML report of device information and the given contents,
	 * posts it to the report server and returns the outcome.
	 * 
	 * @param contents
	 * @throws IOException 
	 */
    public ReportResult sendReport(String contents, ContentResolver contentResolver, Activity activity) throws IOException {
		logger.info("Generate report");
		ReportResult result = new ReportResult();
		// These defaults mean a failed report with no id. They remain if the server is never
		// reached or its reply lacks those tags.
		result.success = false;
		result.reportId = "";
		StringBuilder data = new StringBuilder();
		data.append("<ReportRequest xmlns=\"http://www.schema-host.example/app/report.xsd\">\n"); // wrap in XML
		{
			data.append("<DeviceId>");
			// String.valueOf turns a missing ANDROID_ID into the text null, so the element is
			// never left unfilled.
			data.append(TextUtils.htmlEncode(String.valueOf(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))));			
			data.append("</DeviceId>");
		}
		{
			// Get telephone information
			TelephonyManager teleManager = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// The phone number and SIM serial are always sent as empty elements.
			data.append("<PhoneNo></PhoneNo>");
			data.append("<PhoneSimSerial></PhoneSimSerial>");
			data.append("<PhoneOperator>");
			data.append(TextUtils.htmlEncode(String.valueOf(teleManager.getNetworkOperator())));
			data.append("</PhoneOperator>");
			data.append("<PhoneOperatorName>");
			data.append(TextUtils.htmlEncode(String.valueOf(teleManager.getNetworkOperatorName())));
			data.append("</PhoneOperatorName>");
			data.append("<PhoneCountry>");
			data.append(TextUtils.htmlEncode(String.valueOf(teleManager.getNetworkCountryIso())));
			data.append("</PhoneCountry>");
		}
		{
			data.append("<DeviceName>");
			String manufacturer = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			String name;
			// This avoids repeating the maker when the model already starts with it. Maker Acme
			// with model Acme X1 gives Acme X1, while acme with Z3 gives Acme Z3.
			if (model.startsWith(manufacturer)) {
				name = capitalizeFirst(model);
			} else {
				name = capitalizeFirst(manufacturer) + " " + model;
			}
			data.append(TextUtils.htmlEncode(name));
			data.append("</DeviceName>");
		}
		{
			data.append("<AndroidVersion>");
			data.append(android.os.Build.VERSION.SDK_INT);
			data.append("</AndroidVersion>");
		}
		{
			data.append("<AppVersion>");
			data.append(TextUtils.htmlEncode(String.valueOf(BibleConfig.getAppVersion(activity))));
			data.append("</AppVersion>");
		}
		
		data.append("<Content>");
		// The content is Base64-encoded, so arbitrary text cannot break the XML. Base64.DEFAULT
		// inserts line breaks, and these stay inside the element.
		data.append(new String(Base64.encode(contents.getBytes("UTF-8"), Base64.DEFAULT), "utf-8"));
		data.append("</Content>");
		data.append("</ReportRequest>");
		logger.info("Generate report done");

		// Ensure that hostname exists
		InetAddress host;
		try {
			HostLookup lookup = new HostLookup(url.getHost());
			Thread lookupThread = new Thread(lookup);
			lookupThread.start();
			// The wait lasts at most four seconds. If the lookup is still running, address reads
			// as null and the report is not sent.
			lookupThread.join(4000L);
			synchronized (lookup) {
				host = lookup.address;
			}
		} catch (Exception e) {
			HostLookup.logger.warning("lookupDNS failed: " + e);
			host = null;
		}
		// No connection is opened unless the host resolved. hostReachable tells the caller whether
		// a false success came from the lookup.
		if (host == null) {
			result.hostReachable = false;
			result.success = false;
			return result;
		}
		result.hostReachable = true;
		
		logger.info("Setting up connection");
  		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setDoOutput(true);
		connection.setDoInput(true);
		// The connection allows nine seconds to connect and five seconds between reads.
		connection.setConnectTimeout(9000);
		connection.setReadTimeout(5000);
		
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/plain");
		connection.setRequestProperty("charset", "utf-8");
		// Content-Length counts UTF-8 bytes, not characters, which matches what ReportPoster
		// writes.
		connection.setRequestProperty("Content-Length", Integer.toString(data.toString().getBytes("utf-8").length));
		connection.setUseCaches (false);
	 
  		ReportPoster task = new ReportPoster(this, connection, data, result);
  		Thread thread = new Thread(task);
		thread.start();
  		
		try {
			// An interrupt ends the wait early, and the result is returned as filled so far.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/** Parses the server's reply, filling in status and report id of the result. 
     */
      public static void parseResponse(ReportClient reportClient,
              XmlPullParser parser, ReportResult result) throws IOException,
              XmlPullParserException {
          // Expects the parser on the root start tag and reads its children until the root closes.
          // For example, <r><status>OK</status><reportId>42</reportId></r> gives success true and
          // report id 42.
          while (parser.next() != XmlPullParser.END_TAG) {
              if (parser.getEventType() != XmlPullParser.START_TAG) {
                  continue;
              }
              String name = parser.getName();
              if (name.equals("status")) {
                  // An empty status element yields no TEXT event, so value stays empty. When there
                  // is text, nextTag moves on to the closing tag that require then checks.
                  parser.next();
                  String value = "";
                  if (parser.getEventType() == XmlPullParser.TEXT) {
                      value = parser.getText();
                      parser.nextTag();
                  }
                  // Only the exact text OK counts as success.
                  result.success = "OK".equals(value);
                  parser.require(XmlPullParser.END_TAG, null, "status");
              } else if (name.equals("reportId")) {
                  parser.next();
                  String value = "";
                  if (parser.getEventType() == XmlPullParser.TEXT) {
                      value = parser.getText();
                      parser.nextTag();
                  }
                  result.reportId = value;
                  parser.require(XmlPullParser.END_TAG, null, "reportId");
              } else {
                  // Skip tag
                  if (parser.getEventType() != XmlPullParser.START_TAG) {
                      throw new IllegalStateException();
                  }
                  // Depth counting skips an unknown element together with all its children and
                  // stops on its own end tag.
                  int depth = 1;
                  while (depth != 0) {
                      switch (parser.next()) {
                      case XmlPullParser.END_TAG:
                          depth--;
                          break;
                      case XmlPullParser.START_TAG:
                          depth++;
                          break;
                      }
                  }
              }
          }
      }
}
