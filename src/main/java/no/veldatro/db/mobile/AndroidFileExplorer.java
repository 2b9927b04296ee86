/*
 * Lets the user browse device folders and pick one as the bible/module folder. onCreate chooses a
 * root and calls showDirectory. showDirectory fills two parallel lists, entries (labels shown) and
 * paths (locations), and binds entries to the list view. onListItemClick reads the tapped index
 * back out of paths, so both lists must keep the same length and order. Tapping the synthetic
 * USEDIR row saves that folder as the extra module directory, returns it to the caller and closes.
 * A readable folder opens in place, and anything else shows a dialog.
 */
package no.veldatro.db.mobile;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.ExplorerCancelListener;
import app.ui.ExplorerOkListener;
import app.bible.settings.AppSettings;
import app.bible.settings.ModuleSetting;

import support.lang.text.builder.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class AndroidFileExplorer extends ListActivity {
  public TextView pathView;
  /**
   * Display labels; the label at index i belongs to the location at index i in paths.
   */
  public List entries = null;
  public List paths = null;
  public String rootPath = "/";
  
  /**
   * Rebuilds both lists from scratch for dir, in this order: an optional USEDIR row, then root and
   * parent rows when dir is not the root, then one row per subfolder. Plain files are never
   * listed. If listFiles returns null (dir is not a folder or can't be read), only the root and
   * parent rows can appear.
   */
  public final void showDirectory(String dir) {
    pathView.setText(getResources().getString(R.string.filebrowser_location) + " " + dir);
    
    entries = new ArrayList();
    paths = new ArrayList();
    File directory = new File(dir);
    File[] files = directory.listFiles();
    
    // Check if any bible or module files are found
    boolean hasBiblesOrModules = false;
    if (files != null) {
      for (File file : files) {
        String filename = file.getName();
        // A file counts when its name ends in .DAT, .KXM or .XRF in any letter case and it holds
        // at least 3 bytes; the first match ends the scan.
        if (filename != null && file.length() >= 3) {
          filename = filename.toUpperCase();
          if (filename.endsWith(".DAT") || filename.endsWith(".KXM") || filename.endsWith(".XRF")) {
            hasBiblesOrModules = true;
            break;
          }
        }
      }
    }
    // Display a special item if any bible or module files are found
    if (hasBiblesOrModules) {
      entries.add(getResources().getString(R.string.filebrowser_usedir));
      // Not a real file: onListItemClick recognises this row by the name USEDIR, and its parent is
      // dir itself.
      paths.add(new File(dir, "USEDIR").getAbsolutePath());
    }
    
    // Add root and parent folders for the file browser
    if (!dir.equals(rootPath)) {
      entries.add(rootPath);
      paths.add(rootPath);
      entries.add("../");
      paths.add(directory.getParent());
    }
    if (files != null) {
      // list sub folders in current dir
      for (File file : files) {
        if (file.isDirectory()) {
          entries.add(file.getName() + "/");
          paths.add(file.getPath());
        }
      }
    }
    
    ArrayAdapter<String> fileList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries);
    setListAdapter(fileList);
  }
  
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // The same index that picked the label in entries, since both lists were filled together.
    String path = (String) paths.get(position);
    File file = new File(path);
    
    // USEDIR is a special file (folder) used to set the current bible folder
    if ("USEDIR".equals(file.getName())) {
      // The result URI uses the "fpath" scheme and carries the chosen folder, the parent of the
      // synthetic USEDIR path, as its scheme-specific part.
      Uri uri = Uri.fromParts("fpath", new File(path).getParent(), null);
      Intent ir = new Intent("no.exampledev.db.mobile.intent.action.LOOKUP_DO", uri);
      setResult(RESULT_OK, ir);
      
      // Set this module folder as the active
      ModuleSetting extraDirectory = ModuleSetting.MODULES_EXTRA_DIRECTORY;
      extraDirectory.value = new File(path).getParent();
      Context context = getBaseContext();
      try {
        // "MBConfig" is the same preferences file PrefsActivity binds to.
        SharedPreferences.Editor editor = context.getSharedPreferences("MBConfig", Context.MODE_PRIVATE).edit();
        extraDirectory.save(editor);
        editor.commit();
      } catch (RuntimeException ex) {
        AppSettings.saveStatus = "save failed: " + ex;
        throw ex;
      }
      MobBibelActivity.restoreBibleView();
      finish();
      
    } else // folder selected list content of sub folder
    if (file.isDirectory()) {
      if (file.canRead()) {
        showDirectory((String) paths.get(position));
      } else {
        new AlertDialog.Builder(this)
            .setTitle(StringUtils.builder("[").append(file.getName()).append("] folder can't be read!").toString())
            .setPositiveButton("OK", new ExplorerOkListener(this))
            .show();
      }
    } else // file selected: show its name
    {
      new AlertDialog.Builder(this)
          .setTitle(StringUtils.builder("[").append(file.getName()).append("]").toString())
          .setPositiveButton("OK", new ExplorerCancelListener(this))
          .show();
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.fbrowser);
    pathView = (TextView) findViewById(R.id.path);
    
    // Uses "/" when its listing can be read and otherwise the external storage folder; this choice
    // is also where the root row in showDirectory points.
    if (new File("/").listFiles() != null) {
      rootPath = "/";
    } else {
      rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    showDirectory(rootPath);
  }
}
