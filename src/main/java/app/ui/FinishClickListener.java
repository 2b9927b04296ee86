/*
 * Closes the system information screen when the view it is attached to is clicked, by finishing
 * the given SysinfoActivity.
 */
package app.ui;

import android.view.View;

import no.veldatro.db.mobile.SysinfoActivity;

public class FinishClickListener implements View.OnClickListener
{

	public final SysinfoActivity sysinfoActivity;

	public FinishClickListener(SysinfoActivity a)
	{
		this.sysinfoActivity = a;
	}

	@Override
	public void onClick(View arg0)
	{
		sysinfoActivity.finish();
	}

}
