/*
 * Opens the user manual when clicked by starting a VIEW intent for the URL held in the help
 * screen's string resources; when no installed app can handle the intent, a short toast appears
 * instead.
 */
package app.bible.core.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import no.veldatro.db.mobile.HelpActivity;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class UserManualClickListener implements View.OnClickListener
{

	public final HelpActivity helpActivity;

	public UserManualClickListener(HelpActivity a)
	{
		this.helpActivity = a;
	}

	@Override
	public void onClick(View arg0)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpActivity.getResources().getString(R.string.app_url_user_manual)));
		try
		{
			helpActivity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(helpActivity, "Could not open the user manual.", Toast.LENGTH_SHORT).show();
		}
	}
}
