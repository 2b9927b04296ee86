/*
 * From the help screen, starts the module password screen through its custom intent action, as a
 * plain start that expects no result back.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import no.veldatro.db.mobile.HelpActivity;

public class ModulePasswordClickListener implements View.OnClickListener
{

	public final HelpActivity helpActivity;

	public ModulePasswordClickListener(HelpActivity a)
	{
		this.helpActivity = a;
	}

	@Override
	public void onClick(View arg0)
	{
		Intent modulePasswordIntent = new Intent("com.example.db.mobile.intent.action.MODULE_PASSWORD");
		helpActivity.startActivity(modulePasswordIntent);
	}
}
