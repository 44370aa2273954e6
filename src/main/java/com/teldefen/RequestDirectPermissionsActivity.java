/*
 * Shows a screen whose Next button restarts the app, and on creation checks whether the package
 * named in the lookup is installed, caching the answer in the "prefDirectActivated" preference. On
 * API 30 and above, if that flag is still false, a dialog whose only button ends the process is
 * shown. Otherwise, if all-files access is not yet granted, a dialog offers to open the system
 * settings for it.
 */
package com.teldefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.folderplayerpro.direct.R;

public class RequestDirectPermissionsActivity extends Activity {
	
@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
    setContentView(R.layout.directpermissions);
	
	Button btn = (Button)findViewById(R.id.button_next);
	btn.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick (View v) {
			onNextClick(v);
		}
	});
	
	// The lookup runs only while the flag is not true, so once true has been stored the package is
	// never checked again.
	if(AppPreferences.getBoolean("prefDirectActivated") != true) {
		PackageManager pm = getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo("com.folderplayerpro", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Stores true only if getPackageInfo returned normally; NameNotFoundException leaves info
		// null, which stores false.
		AppPreferences.setBoolean("prefDirectActivated", (info != null));
		
	}
	
	// Below API 30 neither dialog appears and only the Next button acts.
	if(Build.VERSION.SDK_INT >= 30 && AppPreferences.getBoolean("prefDirectActivated") != true) {
		new AlertDialog.Builder(this)
		        .setTitle("Can't install: PRO version required")
		        .setMessage(this.getResources().getString(R.string.popup_direct_cantinstall))
		        .setPositiveButton("EXIT", (dialog, which) -> {
		        		System.exit(0);
		      		} ) 
		     .show();
		
	} else if(Build.VERSION.SDK_INT >= 30 && Environment.isExternalStorageManager() != true)
	{
		 new AlertDialog.Builder(this)
	        .setTitle("Asking for global write permissions")
	        .setMessage(this.getResources().getString(R.string.popup_direct_filepermissions))
	        .setPositiveButton(this.getResources().getString(R.string.popup_direct_filepermissions_button), (dialog, which) -> {
				// open the all-files access settings, falling back to the generic screen
				try {
				    Uri uri = Uri.parse("package:com.folderplayerpro.direct");
					Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
					startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
					startActivity(intent);
				}
			})
			.setNegativeButton(R.string.fd_cancel, (dialog, which) -> {
				// do nothing
			})
	        .show();
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
		
	// Reports the menu as shown without adding any items to it.
	return true;
}


private void onNextClick(View view) {
	TeldeFen.restartApp(this);
}

}
