/*
 * Screen for choosing the UI layout, which openNextScreen opens when prefUILayout is 0.
 */
package com.teldefen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.folderplayerpro.direct.R;

public class UISelector extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uiselector);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


}
