/*
 * After the user confirms, it builds a report from the info view's text and
 * SysinfoActivity.describePaths, then sends it with ReportClient. A long toast shows the report id
 * on success, the DNS message when the host is known unreachable, and the generic failure
 * otherwise. An IOException during sending also shows the generic failure and is logged at SEVERE.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.IOException;
import java.util.logging.Level;

import no.veldatro.db.mobile.SysinfoActivity;

import app.scan.report.ReportClient;
import app.scan.report.ReportResult;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/**
 * Click listener called when user wants to send a report.
 */
public class SysinfoReportListener implements DialogInterface.OnClickListener {
	public final SysinfoActivity activity;

	public SysinfoReportListener(SysinfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final ReportClient client = new ReportClient();
		try {
			String reportText = activity.infoView.getText().toString();
			reportText += "\n" + SysinfoActivity.describePaths(activity);
			final ReportResult result = client.sendReport(reportText, activity.getContentResolver(), activity);
			final Toast toast;
			if (result.success) {
				toast = Toast.makeText(activity.getBaseContext(), String.format(activity.getResources().getString(R.string.report_sent), result.reportId), Toast.LENGTH_LONG);
			} else {
				// hostReachable is a Boolean: null means unknown and falls to the generic message;
				// only an explicit false picks the DNS one.
				if (result.hostReachable != null && !result.hostReachable) {
					toast = Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.report_failed_dns), Toast.LENGTH_LONG);
				} else {
					toast = Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.report_failed), Toast.LENGTH_LONG);
				}
			}
			toast.show();
		} catch (IOException e) {
			Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.report_failed), Toast.LENGTH_LONG).show();
			SysinfoActivity.logger.log(Level.SEVERE, "Sending report failed", e);
		}
	}
}
