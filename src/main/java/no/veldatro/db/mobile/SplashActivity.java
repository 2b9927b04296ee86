/*
 * Splash screen that secures storage write permission before starting the background loader. Each
 * onStart stores the base context in AppContext. It then either requests permission and waits for
 * onRequestPermissionsResult, or, when permission is already granted, starts SplashLoaderThread at
 * once. Both paths reset the BibleFolderFinder search paths and writable folder first. A denied
 * request finishes the activity.
 */
package no.veldatro.db.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.storage.BibleFolderFinder;
import app.ui.SplashLoaderThread;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.scan.AppContext;

import java.util.logging.Logger;

import org.microemu.android.no.veldatro.db.mobile.DBJ2.R;

public class SplashActivity extends Activity {
  /**
   * Lets onRequestPermissionsResult tell this request apart from any other.
   */
  private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RESULT = 9991;
  
  public static Logger logger = Logger.getLogger(SplashActivity.class.getName());
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash);
  }
  
  public final boolean requestStoragePermission() {
    logger.info("requesting access");
    
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
      ActivityCompat.requestPermissions(this, permissions, REQUEST_WRITE_EXTERNAL_STORAGE_RESULT);
      // true means the answer arrives later through onRequestPermissionsResult, so onStart must
      // not start loading yet.
      return true;
    }
    
    return false;
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE_RESULT:
        // An empty grantResults array is treated the same as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          BibleFolderFinder.cachedSearchPaths = null;
          BibleFolderFinder.writableDir = null;
          
          new SplashLoaderThread(this).start();
        } else {
          finish();
        }
        break;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    
    AppContext.context = getBaseContext();
    
    if (requestStoragePermission() == false) {
      BibleFolderFinder.cachedSearchPaths = null;
      BibleFolderFinder.writableDir = null;
      new SplashLoaderThread(this).start();
    }
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Closes the splash screen whatever the request code or result.
    finish();
  }
}
