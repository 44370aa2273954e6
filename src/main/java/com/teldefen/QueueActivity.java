/*
 * Screen listing FPService.queueItems, with a tap on a row's icon removing that entry from the
 * queue. While the screen is visible a Timer copies the shared queue into the adapter every five
 * seconds, on the UI thread. onResume starts this timer and onPause cancels it, so each resume
 * makes a fresh Timer. Rows show folder and title or artist when tags are enabled, else the file
 * path without its extension.
 */
package com.teldefen;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.folderplayerpro.direct.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class QueueActivity extends ListActivity {
	public ArrayAdapter adapter;
	List queue;
	Timer refreshTimer;
	
    public void startRefreshing() {
		  // Timer tasks run on a background thread, so the adapter is only touched inside
		  // runOnUiThread.
		  TimerTask timer_task = new TimerTask() {
			  public void run() {
				  runOnUiThread(new Runnable() {
				     public void run() {
				    	 // ArrayAdapter changes the list it was built with in place, so
				    	 // QueueAdapter.items always matches what the adapter shows.
				    	 adapter.clear();
						 queue=new ArrayList(FPService.queueItems);
					     adapter.addAll(queue);
					     adapter.notifyDataSetChanged();
				     
				     }
				  });
				  
			  }
		  };		  
		  refreshTimer = new Timer();
		  // First refresh after 5000 ms, then every 5000 ms, until onPause cancels the timer.
		  refreshTimer.schedule(timer_task, 5000, 5000);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.queue);
        ActionBar actionBar = getActionBar();
        if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);
        Intent in = getIntent();
		Intent.ACTION_SEARCH.equals(in.getAction());
			
		queue=new ArrayList(FPService.queueItems);
		adapter=new QueueAdapter(getBaseContext(),
                R.layout.list_item_icon_text_queue ,
                queue);

        
        setListAdapter(adapter);
        
        // Any value but "none" lets the queue show over the lock screen and dismiss the keyguard.
        if (!AppPreferences.getString("prefKeepScreenUnlocked").equals("none")) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
	    return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent in = intent;
		setIntent(in);
        Intent.ACTION_SEARCH.equals(in.getAction());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            // CLEAR_TOP brings back an existing main activity and closes the screens above it;
	            // every item reports as handled.
	            Intent intent = new Intent(this, TeldeFenActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivityForResult(intent, 0);
	            break;
        }
        return true;
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
	protected void onPause() {
		super.onPause();
		// A cancelled Timer cannot be scheduled again, which is why onResume builds a new one
		// through startRefreshing.
		refreshTimer.cancel();
	}

    @Override
	protected void onResume() {
		super.onResume();
		startRefreshing();
	}
    
    
    
    private class QueueAdapter extends ArrayAdapter{
	    private View.OnClickListener removeClickListener=new View.OnClickListener(){

			@Override
		    public void onClick(View v) 
		    {
				 View folderView = (View) v.getParent();
			     ViewHolder folderViewHolder=(ViewHolder) folderView.getTag();
			     
				 // The row index comes from the holder, which getView refreshes on each bind.
				 int queue_index=folderViewHolder.position; 
				 // count is how many more rows the adapter shows than the queue now holds.
				 // Example: 5 rows with 3 queued gives count 2, so row 3 removes queueItems[1],
				 // while rows 0 and 1 remove nothing. When count is 0, rows and queue line up and
				 // the entry leaves both.
				 int count=QueueActivity.this.adapter.getCount()-FPService.queueItems.size();
				 if (count==0) {
				 	QueueActivity.this.adapter.remove(FPService.queueItems.get(queue_index));
				 	FPService.queueItems.remove(queue_index);
				 } else if (queue_index>=count)	
				 	FPService.queueItems.remove(queue_index-count);
				 
				 QueueActivity.this.adapter.notifyDataSetChanged();
			}
		 };
	
		List items=null;
    	public QueueAdapter(Context context, int layout_id, List obj) {
		    super(context, layout_id, obj);
		    this.layoutResId = layout_id;
		    this.context = context;
		    this.items = obj;
		}
    	int layoutResId;
		Context context;
		@Override
		public View getView(int position, View convertView, ViewGroup parent1) {
			ViewHolder viewHolder ;
		    // A new row gets its holder and the remove listener once; recycled rows reuse both
		    // from the tag.
		    if (convertView == null) {
		        final LayoutInflater inflater = getLayoutInflater();
		        convertView = inflater.inflate(layoutResId, parent1, false);
		        viewHolder = new ViewHolder();
		        viewHolder.icon = (ImageView)convertView.findViewById(R.id.icon);
		        viewHolder.text = (TextView) convertView.findViewById(R.id.queue_item_text);
				viewHolder.icon.setOnClickListener(removeClickListener);
		   	 	convertView.setTag(viewHolder);
		    } else {
		        // view already defined, retrieve view holder
		        viewHolder = (ViewHolder) convertView.getTag();
		    }
		    // recycled views must point at the row they now show
		    viewHolder.position=position;
		    // Example: folder "Rock" and title "Song" give "Rock: Song"; an empty folder drops the
		    // separator, and an empty title shows the artist instead.
		    if (TeldeFen.tagsEnabled)
		    	viewHolder.text.setText(String.format("%s%s%s",
		    		  ((FileItem) items.get(position)).getFolder(),
		    		  (((FileItem) items.get(position)).getFolder().length() > 0? ": ": ""),
						 ((FileItem) items.get(position)).getTitle().length() == 0? ((FileItem) items.get(position)).getArtist(): ((FileItem) items.get(position)).getTitle()));
		      else
		    	viewHolder.text.setText(TeldeFen.stripExtension(((FileItem) items.get(position)).getFile().getAbsolutePath()));

		    return convertView;
		}
    }
    class ViewHolder {
        public ImageView icon;
        public TextView text;
        /**
         * Row index bound by getView, read by the remove listener.
         */
        int position;
    }
}
