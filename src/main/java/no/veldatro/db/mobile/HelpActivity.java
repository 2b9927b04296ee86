/*
 * Shows the help screen. onCreate sets the layout, and onStart, on every start, fills in the help
 * text and attaches click listeners to four buttons.
 */
package no.veldatro.db.mobile;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import app.storage.BibleConfig;
import app.ui.HelpSysinfoClickListener;
import app.ui.MarketClickListener;
import app.ui.ModulePasswordClickListener;
import app.bible.core.ui.UserManualClickListener;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class HelpActivity extends Activity {
  final public static int NONE = 0;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help);
  }

  @Override
  public void onStart() {
    super.onStart();

    Resources resources = getApplicationContext().getResources();

    setTitle(R.string.help_title);

    String contents = resources.getString(R.string.help_helptext);
    contents = contents.replace("$VER", BibleConfig.getAppVersion(this));
    contents = contents.replace("$COPY", "© 2006-2021 ExampleDev");

    TextView infoEditText = (TextView) findViewById(R.id.infoEditText);
    infoEditText.setText(Html.fromHtml(contents));
    // Without this movement method, links in the rendered HTML would not respond to taps.
    infoEditText.setMovementMethod(LinkMovementMethod.getInstance());

    ((Button) findViewById(R.id.buttonUserManual)).setOnClickListener(new UserManualClickListener(this));
    ((Button) findViewById(R.id.buttonSystemInfo)).setOnClickListener(new HelpSysinfoClickListener(this));
    ((Button) findViewById(R.id.buttonModulesInstall)).setOnClickListener(new ModulePasswordClickListener(this));
    ((Button) findViewById(R.id.buttonFeedback)).setOnClickListener(new MarketClickListener(this));
  }
}
