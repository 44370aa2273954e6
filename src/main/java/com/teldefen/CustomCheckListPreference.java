/*
 * Shows a ListPreference dialog as a list of checkboxes, where each box reads and writes its own
 * boolean in AppPreferences. That boolean is picked by the row's entry value, and the
 * ListPreference value is not used. onPrepareDialogBuilder loads the entries and drops the last
 * one below Android M. It then hands the rows to CheckListAdapter, whose CheckRowHolder ties each
 * box to its key and writes each change at once. At most four boxes can be on at a time. OK only
 * asks the service to refresh its menu.
 */
package com.teldefen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.folderplayerpro.direct.R;

import java.util.ArrayList;

public class CustomCheckListPreference extends ListPreference
{
	CharSequence[] entries;
	CharSequence[] entryValues;
	CheckListAdapter adapter = null;
	Context context;
    private LayoutInflater inflater;
	ArrayList checkBoxes;
	SharedPreferences prefs;

	public CustomCheckListPreference(Context ctxt, AttributeSet attrs) 
	{
		super(ctxt, attrs);
	    context = ctxt;
        inflater = LayoutInflater.from(context);
        checkBoxes = new ArrayList();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{	
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Changes were already saved as each box was toggled, so OK only rebuilds the menu
				// from them.
				TeldeFen.service.refreshMenu();
			}
		});

		entries = getEntries();
		entryValues = getEntryValues();
		// Only the boxes of this dialog's rows are kept.
		checkBoxes.clear();
		// For example, eight entries become seven: the first seven entries and values are copied
		// and the last pair is dropped.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			// below Android M the last entry is left out
			CharSequence[] neweEntries = new CharSequence[entries.length - 1];
			CharSequence[] newEntryValues = new CharSequence[entries.length - 1];
			System.arraycopy(entryValues, 0, newEntryValues, 0,  entries.length - 1);
			System.arraycopy(entries, 0, neweEntries, 0,  entries.length - 1);
			entries = neweEntries;
			entryValues = newEntryValues;
		}
		
        // Checked again after the trim, because the adapter indexes both arrays by the same
        // position.
        if (entries == null || entryValues == null || entries.length != entryValues.length )
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");

        // The adapter reads the entries and entryValues fields, so they must be assigned before
        // this line.
        adapter = new CheckListAdapter(context);
        // this sets the item selection listener.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// A list click only writes a log line; toggling is done by the row and checkbox
				// listeners.
				CustomCheckListPreference.logClick(dialog, which);
			}
		});
    }
    
    private static void logClick(DialogInterface dialog, int which)
    {
        TeldeFen.log("onclick " + which );
		
	}

	private class CheckListAdapter extends BaseAdapter
    {

        public CheckListAdapter(Context context)
        {
        }

        @Override
        public int getCount()
        {
           // This is the possibly trimmed length, so the dropped entry never gets a row.
           return entries.length;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        // count how many boxes are currently checked
		int countChecked()
		{
				// All eight keys are counted, whether or not their rows are shown. For example,
				// home, repeat and equalizer on gives 3.
				return (AppPreferences.getBoolean("prefMenuReqHome") ? 1 : 0) +
						(AppPreferences.getBoolean("prefMenuReqRepeat") ? 1 : 0) +
						(AppPreferences.getBoolean("prefMenuReqShuffle") ? 1 : 0) +
						(AppPreferences.getBoolean("prefMenuReqStopStart") ? 1 : 0) +
						(AppPreferences.getBoolean("prefMenuReqEq") ? 1 : 0) +
						(AppPreferences.getBoolean("prefMenuReqSleep") ? 1 : 0) +
						(AppPreferences.getBoolean("prefMenuReqSpeed") ? 1 : 0) +
						(AppPreferences.getBoolean("prefMenuReqSort") ? 1 : 0);
				
		}
		
        boolean isChecked(int position)
        {
			// Maps a row's entry value to its stored flag; an unknown value shows as unchecked.
			switch (entryValues[position].toString())
			{
			case "home":
				return AppPreferences.getBoolean("prefMenuReqHome");
			case "stopstart":
				return AppPreferences.getBoolean("prefMenuReqStopStart");
			case "shuffle":
				return AppPreferences.getBoolean("prefMenuReqShuffle");
			case "repeat":
				return AppPreferences.getBoolean("prefMenuReqRepeat");
			case "equalizer":
				return AppPreferences.getBoolean("prefMenuReqEq");
			case "sleep":
				return AppPreferences.getBoolean("prefMenuReqSleep");
			case "sort":
				return AppPreferences.getBoolean("prefMenuReqSort");
			case "speed":
				return AppPreferences.getBoolean("prefMenuReqSpeed");
			}
			return false;

        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	// A recycled row is kept only if it was built for this same position, so each holder
        	// stays bound to one entry.
        	if (convertView!=null && (((CheckRowHolder)convertView.getTag()).position!= position))
        		convertView = null; // throw away the old one
        	if  (convertView==null)
        	{
        		convertView = inflater.inflate(R.layout.custom_list_preference_row_checkbox, parent, false);
        		// The box starts from the stored flag for this entry.
        		convertView.setTag(new CheckRowHolder(convertView, position, isChecked(position)));
		        convertView.setClickable(true);
		        // Toggling the box fires its change listener, so a row tap also saves the flag and
		        // applies the limit.
		        convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{

						// a tap on the row toggles its own box; the others keep their state
						((CheckRowHolder) v.getTag()).checkBox.toggle();
					}
		        	
		        });
        		
        	}
            return convertView;
        }

        class CheckRowHolder
        {
            private TextView text = null;
            private CheckBox checkBox = null;
            public int position = 0;

            CheckRowHolder(View row, final int position, boolean checked)
            {
                text = (TextView) row.findViewById(R.id.custom_list_view_row_text_view);
                text.setText(entries[position]);
                checkBox = (CheckBox) row.findViewById(R.id.custom_list_view_row_checkbox_button);
                // The box's id becomes its row index.
                checkBox.setId(position);
                checkBox.setChecked(checked);
                this.position = position;
                checkBoxes.add(checkBox);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
                {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
					{
				        // The position captured when the row was built picks the entry.
				        String entryValue = entryValues[position].toString();
						String pref = null;
				        switch (entryValue)
						{
						case "home":
							pref = "prefMenuReqHome";
							break;
						case "stopstart":
							pref = "prefMenuReqStopStart";
							break;
						case "shuffle":
							pref = "prefMenuReqShuffle";
							break;
						case "repeat":
							pref = "prefMenuReqRepeat";
							break;
						case "sleep":
							pref = "prefMenuReqSleep";
							break;
						case "sort":
							pref = "prefMenuReqSort";
							break;
						case "speed":
							pref = "prefMenuReqSpeed";
							break;
						case "equalizer":
							pref = "prefMenuReqEq";
							break;
						}
						// An entry value not listed leaves pref null, so nothing is written.
						if (pref != null)
				        	AppPreferences.setBoolean(pref, isChecked);
						// can't check 5
						if (isChecked && countChecked() > 4)
						{
							// Example: with four boxes on, checking a fifth first saves true, so
							// the count becomes 5, which is over 4. The box is then unchecked and
							// the flag set back to false; the uncheck re-enters this listener with
							// false.
							checkBox.setChecked(false);
							AppPreferences.setBoolean(pref, false);
						}	
					}
                });
            }
        }
    }
}
