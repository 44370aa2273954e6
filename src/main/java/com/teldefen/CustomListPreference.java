/*
 * Shows a ListPreference dialog as radio rows and saves the picked value as an int in
 * AppPreferences. The key is prefCrossFadeStyle or prefCrossFadeOffset, chosen by the list's
 * fourth entry value. Tapping a row or radio sets the preference value at once. OK stores it as
 * that int, and Cancel writes the stored int back. For the offset list, OK also updates the
 * running player's fade settings. RadioListAdapter builds the rows, and radioButtons holds this
 * dialog's buttons so that checking one clears the rest.
 */
package com.teldefen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.folderplayerpro.direct.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CustomListPreference extends ListPreference
{
	CharSequence[] entries;
	CharSequence[] entryValues;
	RadioListAdapter adapter = null;
	Context context;
    private LayoutInflater inflater;
	ArrayList radioButtons;
	SharedPreferences prefs;

	public CustomListPreference(Context ctxt,
			AttributeSet attrs) 
	  {
	    super(ctxt, attrs);
	    context = ctxt;
	        inflater = LayoutInflater.from(context);
	        radioButtons = new ArrayList();
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    }

	private boolean usesCrossFadeOffset()
	{
		// A fourth value of "3" marks the style list; any other marks the offset list. At least
		// four entryValues must be loaded first.
		return !entryValues[3].equals("3");
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{	
		// Only the buttons of this dialog's rows are kept.
		radioButtons.clear();
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				if (!usesCrossFadeOffset())
				{
					// The current value is parsed as an int, so a value that is not numeric throws
					// NumberFormatException.
					AppPreferences.setInt("prefCrossFadeStyle", Integer.parseInt(getValue()));
				}
				else
				{
					AppPreferences.setInt("prefCrossFadeOffset", Integer.parseInt(getValue()));
					// The offset is already saved, so without a service or player only the live
					// update is skipped.
					if (TeldeFen.service == null || FPService.mediaPlayer == null)
						return;
					FPService.mediaPlayer.updateFadeSettings();
					// Example: an offset of 0 refreshes the settings but schedules no fade.
					if (FPService.mediaPlayer.playing && AppPreferences.getInt("prefCrossFadeOffset")>0)
						 FPService.mediaPlayer.scheduleFade();
				}
			}
		});
		builder.setNegativeButton(R.string.fd_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Undoes taps made in the dialog by restoring the stored int as text, for example
				// 2 becomes "2".
				setValue(AppPreferences.getInt(usesCrossFadeOffset()?"prefCrossFadeOffset":"prefCrossFadeStyle").toString());
			}
		});

	    entries = getEntries();
	    entryValues = getEntryValues();
	    if (entries == null || entryValues == null || entries.length != entryValues.length )
	        throw new IllegalStateException(
	                "ListPreference requires an entries array and an entryValues array which are both the same length");

	    adapter = new RadioListAdapter(context);
	    // this sets the item selection listener.
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
	    {
			// Selection is handled by the row and radio listeners, so list clicks do nothing here.
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
	    }
	    
	    private class RadioListAdapter extends BaseAdapter
	    {

	        public RadioListAdapter(Context context)
	        {
	        }

	        public int getCount()
	        {
	           return entries.length;
	        }

	        public Object getItem(int position)
	        {
	            return null;
	        }

	        public long getItemId(int position)
	        {
	            return position;
	        }

	        public View getView(int position, View convertView, ViewGroup parent)
	        {
	        	// Rows are reused only for the same position, keeping each holder's fixed binding.
	        	if (convertView!=null && (((RadioRowHolder)convertView.getTag()).position!= position))
	        		convertView = null; // throw away the old one
	        	if  (convertView==null)
	        	{
	            convertView = inflater.inflate(R.layout.custom_list_preference_row_radio, parent, false);
	            // A row starts checked when the current value equals this entry's value.
	            convertView.setTag(new RadioRowHolder(convertView, position, getValue().equals(entryValues[position])));
	        convertView.setClickable(true);
	        convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{

					// uncheck all others
					for( Iterator<RadioButton> i = radioButtons.iterator();i.hasNext();)
					{
						RadioButton button = i.next();
						// Ids equal row positions, so every button but this row's is cleared.
						if ( button.getId() != position)
							button.setChecked(false);
					}
					setValueIndex(position);
					
				}
	        	
	        });
	        	}
	            return convertView;
	        }

	        class RadioRowHolder
	        {
	            private TextView text = null;
	            private RadioButton radioButton = null;
	            public int position = 0;

	            RadioRowHolder(View row, final int position, boolean checked)
	            {
	                text = (TextView) row.findViewById(R.id.custom_list_view_row_text_view);
	                text.setText(entries[position]);
	                radioButton = (RadioButton) row.findViewById(R.id.custom_list_view_row_radio_button);
	                // Both listeners use this id as the row's index.
	                radioButton.setId(position);
	                radioButton.setChecked(checked);
	                this.position = position;
	                // Entries ending in "(Pro)" are greyed out and their radio cannot be clicked
	                // unless TeldeFen.isSeeking is set.
	                if (entries[position].toString().endsWith("(Pro)") && !TeldeFen.isSeeking)
	                {
	                	text.setTextColor(Color.DKGRAY);
	                	radioButton.setClickable(false);
	                }
	                // Kept so each listener can reach the other rows' buttons.
	                radioButtons.add(radioButton);
	                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	                {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
						{
							// Unchecking the other buttons re-enters this listener with false,
							// which does nothing.
							if (isChecked)
							{
								for( Iterator<RadioButton> i = radioButtons.iterator();i.hasNext();)
								{
									RadioButton button = i.next();
									if ( button !=  buttonView)
										button.setChecked(false);
								}
								// The id is the row position, so this selects the matching entry.
								setValueIndex(buttonView.getId());
							}

						}
	                });
	            }
	        }
	    }
	 }
