/*
 * Opens the app's store page, first through a market: link and, if no app handles that, through
 * the web store address; if neither can be opened, a short toast says so.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import no.veldatro.db.mobile.HelpActivity;

public class MarketClickListener implements View.OnClickListener
{

	public final HelpActivity helpActivity;

	public MarketClickListener(HelpActivity a)
	{
		this.helpActivity = a;
	}

	@Override
	public void onClick(View arg0)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=org.microemu.android.com.example.db.mobile.DBJ2"));
		// ok records whether a start succeeded; ActivityNotFoundException is the only failure
		// caught, so other exceptions still propagate.
		boolean ok=false;

		try
		{
			helpActivity.startActivity(intent);
			ok=true;
		}
		catch (ActivityNotFoundException noMarketApp)
		{
		}
		if (!ok)
		{
			// No market app, fall back to the web store
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.microemu.android.com.example.db.mobile.DBJ2"));
			try
			{
				helpActivity.startActivity(intent);
				ok=true;
			}
			catch (ActivityNotFoundException e)
			{
			}
			if (!ok) Toast.makeText(helpActivity, "Could not open Android market.",	Toast.LENGTH_SHORT).show();
		}
	}

}
