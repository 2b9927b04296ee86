/*
 * Drives the system info screen under Robolectric against a local ReportServer. setUp points the
 * static ReportClient.reportUrl at a fresh server on a free port. start() opens the screen through
 * its intent action, and send() walks through the send button, its confirmation and the main
 * looper. Each test then checks the resulting toast and what the server stored.
 */
package no.veldatro.db.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.TestModules;
import app.scan.ExceptionLog;
import app.scan.report.ReportClient;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class SysinfoActivityTest {
	ReportServer server;

	@Before
	public void setUp() throws IOException {
		// The module folder is written and indexed before any screen starts, because the info text
		// lists that folder and its modules; DNB78BOK.DAT is checked for below.
		TestModules.write(TestModules.folder());
		TestModules.index();
		// The exception log is static, so clearing it keeps an exception recorded in one test from
		// showing on another test's screen.
		ExceptionLog.recentExceptions.clear();
		server = new ReportServer(0);
		ReportClient.reportUrl = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Started as Help's system info button starts it: the action, resolved by the package manager. */
	static SysinfoActivity start() {
		Intent intent = new Intent("com.example.db.mobile.intent.action.SYSINFO");
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(SysinfoActivity.class.getName(), target.activityInfo.name);
		// setup() takes the activity through create, start and resume, so infoView is already
		// filled when this returns.
		return Robolectric.buildActivity(SysinfoActivity.class, intent).setup().get();
	}

	static void send(SysinfoActivity activity) {
		activity.findViewById(R.id.buttonSysinfoSend).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what was queued on the main looper, so the toast that reports the outcome exists
		// before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheFilledTemplateAsHtmlAndCloses() throws IOException {
		ExceptionLog.record(new IOException("disk full"));
		SysinfoActivity activity = start();
		String text = activity.infoView.getText().toString();
		// A %-placeholder followed by a capital letter, or a literal <b> or <br, would mean the
		// template was left unfilled or its HTML shown as source instead of rendered.
		assertFalse(text, Pattern.compile("%[A-Z]|<b>|<br").matcher(text).find());
		for (String part : new String[] { " v1.0\n", activity.getPackageName(), Build.MODEL,
				"* " + TestModules.folder().getCanonicalPath(), "Config\nloaded in", "Module:DNB78BOK.DAT",
				"Font:Serif", "java.io.IOException: disk full" }) {
			assertTrue(part, text.contains(part));
		}
		activity.findViewById(R.id.buttonSysinfoClose).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sendsTheReportWithTheFolderListingAfterConfirmation() {
		SysinfoActivity activity = start();
		// The ampersand and angle brackets have to survive the trip through the posted XML; the
		// server's parsed field is compared with this raw name below.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Telia & Co <NO>");
		String shown = activity.infoView.getText().toString();
		send(activity);
		// The toast carries the report id from the server's reply, and this is the server's first
		// report, so the id is 1.
		assertEquals(activity.getString(R.string.report_sent, "1"), ShadowToast.getTextOfLatestToast());
		Map<String, String> report = server.reports.get(0);
		assertEquals("Robolectric 35 1.0", report.get("DeviceName") + " " + report.get("AndroidVersion") + " "
				+ report.get("AppVersion"));
		assertTrue(report.get("Content").startsWith(shown + "\n/   ("));
		assertEquals("Telia & Co <NO>", report.get("PhoneOperatorName"));
	}

	@Test
	public void aFailedSendAndAnUnknownHostGetTheirOwnToast() {
		SysinfoActivity activity = start();
		ReportClient.reportUrl = server.url().replace("report.php", "gone.php"); // the server answers 404
		send(activity);
		assertEquals(activity.getString(R.string.report_failed), ShadowToast.getTextOfLatestToast());
		// The reserved .invalid top-level domain never resolves, so this send fails at the name
		// lookup and has to give the DNS toast instead of the generic failure.
		ReportClient.reportUrl = "http://report.invalid/db/reports/report.php";
		send(activity);
		assertEquals(activity.getString(R.string.report_failed_dns), ShadowToast.getTextOfLatestToast());
		assertTrue(server.reports.isEmpty());
	}
}
