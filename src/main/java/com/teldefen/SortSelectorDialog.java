/*
 * Dialog for choosing the default file sort order. onCreate adds one radio button per entry of the
 * paired name and value arrays, uses each parsed value as the button id and checks the one equal
 * to the stored preference. Clicking a radio button saves its id as the preference, closes the
 * dialog, reloads the root folder's items and refreshes the activity's list; the cancel button
 * only closes it.
 */
package com.teldefen;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.folderplayerpro.direct.R;

import java.util.ArrayList;

public class SortSelectorDialog extends Dialog implements
    	android.view.View.OnClickListener {
		
	public TeldeFenActivity activity;
	String [] sortNames, sortValues;
    
    public SortSelectorDialog(TeldeFenActivity activity) {
      super(activity);
      this.activity = activity;
    }
            
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      sortNames = activity.getResources().getStringArray(R.array.settingsFileSortNames);
      sortValues = activity.getResources().getStringArray(R.array.settingsFileSortValues);
      setContentView(R.layout.sort_selector);
      LinearLayout layout=(LinearLayout) findViewById(R.id.sort_selector_layout);
      RadioGroup radiogroup=new RadioGroup(activity);
      for (int i=0;i<sortNames.length;i++){
    	  RadioButton radiobutton=new RadioButton(activity);    	  
    	  // Each value must parse as an integer, and the value array needs at least as many
    	  // entries as the name array; the id is what onClick saves.
    	  radiobutton.setId(Integer.parseInt(sortValues[i]));
    	  radiobutton.setText(sortNames[i]);
    	  radiobutton.setOnClickListener(this);
    	  if(AppPreferences.getInt("prefDefFileSort")==Integer.parseInt(sortValues[i])) radiobutton.setChecked(true);
    	  radiogroup.addView(radiobutton);    	  
      }
      layout.addView(radiogroup);
      Button cancelbutton= new Button(activity);
      cancelbutton.setText(R.string.fd_cancel);
      // A separate handler, so cancelling does not run onClick and save a sort value.
      cancelbutton.setOnClickListener(this::onCancelClicked);    	  
      layout.addView(cancelbutton);
    }
        
    @Override
    public void onClick(View v) {    	
    	//view is the clicked radio button, whose id is its sort value
    	AppPreferences.setInt("prefDefFileSort",v.getId());
    	FPService.savePreferences(v.getContext());				
		dismiss();
		// The list is rebuilt from FPService.rootPath and displayedPaths follows the new item
		// order before the activity redraws.
		FPService.folderItems=TeldeFen.getFilesInDirectory(activity, FPService.rootPath, TeldeFen.tagsEnabled, 15); 
		TeldeFenActivity.displayedPaths=new ArrayList<String>(FPService.folderItems.keySet());			
		activity.refreshList();  	
    }

	private void onCancelClicked(View v) {
		dismiss();
	}
}
