/*
 * Confirms before sending: only the dialog's yes button reaches SysinfoReportListener. The no
 * button has a null listener, so it just closes the dialog and nothing is sent.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import no.veldatro.db.mobile.SysinfoActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

/** Asks for confirmation before the system information is sent. */
public class SysinfoSendClickListener implements View.OnClickListener {

	public final SysinfoActivity sysinfoActivity;

	public SysinfoSendClickListener(SysinfoActivity a) {
		sysinfoActivity = a;
	}

	@Override
	public void onClick(final View v) {
		new AlertDialog.Builder(sysinfoActivity)
		.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.help_systeminfo_send_confirm)
		.setMessage(R.string.help_systeminfo_send_confirmmessage)
		.setPositiveButton(android.R.string.yes,
				new SysinfoReportListener(sysinfoActivity)
				).setNegativeButton(android.R.string.no, null).show();
	}
}
