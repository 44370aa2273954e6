/*
 * Searches songs for the query of an ACTION_SEARCH intent and lists only matches whose files still
 * exist. A SearchTask queries a lazily created SongSearcher off the UI thread and filters by
 * File.exists. On the UI thread it then swaps existingResults and a new ResultsAdapter into the
 * static list view and updates the title and progress views. Tapping a row's icon or title reopens
 * TeldeFenActivity with CLEAR_TOP, path extras and FPService.rootPath set. The control icon opens
 * a quick-action menu to queue the track or edit its tags. A configuration change rebuilds the
 * layout and reruns the last query.
 */
package com.teldefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.folderplayerpro.direct.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import quickaction.ActionItem;
import quickaction.QuickAction;

public class SearchResultsActivity extends AppCompatActivity {
	/**
	 * Static, so it is shared by every instance; onCreate and onConfigurationChanged rebind it to
	 * the current layout's list.
	 */
	static ListView searchResultsList;
	/**
	 * The filtered list the current adapter wraps; click listeners index it with the row holder's
	 * position.
	 */
	List existingResults;
	/**
	 * Unfiltered results of the last search, including tracks whose files are gone.
	 */
	List allResults;
	/**
	 * True from showInitialTitle until showSearchDone.
	 */
	boolean searching = false;
	/**
	 * Last title string id, reapplied after a configuration change reinflates the layout.
	 */
	int titleResId;
	public ArrayAdapter adapter;
    /**
     * Kept so onConfigurationChanged can rerun the same search.
     */
    String query;
    /**
     * Created on first need and reused by later searches.
     */
    private SongSearcher database;
    Toolbar toolbar;

	/**
	 * A missing QUERY extra leaves query null, and the task constructor's trim then throws
	 * NullPointerException.
	 */
	private void searchFromIntent(final Intent intent) {
		query = intent.getStringExtra(SearchManager.QUERY);
		new SearchTask(query, this).execute();
	}
		
	/**
	 * Runs the search on a background thread; every view change is posted through runOnUiThread.
	 */
	class SearchTask extends AsyncTask<Void, String, Void> {
		
		/**
		 * Decided in doInBackground after filtering, then read by showSearchDone.
		 */
		boolean found;
		Context context;
		String query;
		
		TeldeFen app;
		
		String textTo = "";
		String textTo2 = "";
        boolean showResults = false;
		
		SearchTask(String q, Context ctx) {
			// Surrounding spaces are dropped, so " rain " searches "rain".
			this.query = q.trim();
			this.context = ctx;
			// The cast requires the application object to be a TeldeFen; anything else throws
			// ClassCastException.
			this.app = (TeldeFen)ctx.getApplicationContext();
		}
		
		/**
		 * Touches views, so it is only called through runOnUiThread.
		 */
		private void showInitialTitle() {
			((TextView)findViewById(R.id.SearchTitle)).setText(R.string.search_title_initial);
            titleResId = R.string.search_title_initial;
			searching = true;
		}
		
		
		/**
		 * Clears the progress bar and subtitle. The title is hidden when results exist and
		 * otherwise set to the nothing-found text.
		 */
		private void showSearchDone() {

			findViewById(R.id.searchProgressBar).setVisibility(View.GONE);
			findViewById(R.id.SearchSubTitle).setVisibility(View.GONE);
			
			if (found) {
				findViewById(R.id.SearchTitle).setVisibility(View.GONE);
			} else {
				// shown again after an earlier search hid it
				findViewById(R.id.SearchTitle).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.SearchTitle)).setText(R.string.search_title_nothingfound);
			}
			
			searching = false;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// The title update is only queued, so the search below may already be running when it
			// appears.
			runOnUiThread(()->{
				showInitialTitle();
			});

			// Both this method and onConfigurationChanged create the searcher only if none exists
			// yet.
			if(database == null) {
				database = new SongSearcher(context);
			}
			allResults = database.search(query);
			
			// keep only results whose file still exists
			final List results = new ArrayList();
			Iterator it = allResults.iterator();
			while(it.hasNext()) {
				TrackInfo item = (TrackInfo)it.next();
				// Each match costs a File.exists check here. For example, 10 matches with 2
				// deleted files leave 8 results.
				File file = new File(item.getPath());
				if(file.exists()) {
					results.add(item);
				}
			}

			
			// existingResults and the adapter wrapping it are replaced together on the UI thread,
			// so adapter positions index the same list the click listeners read.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					existingResults = results;
					adapter = new ResultsAdapter(context, R.layout.list_item_icon_text_search, existingResults);
					searchResultsList.setAdapter(adapter);
					// An empty list also records the nothing-found id so a later configuration
					// change restores that title.
					if(existingResults.size() == 0) {
						((TextView)findViewById(R.id.SearchTitle)).setText(R.string.search_title_nothingfound);
						titleResId = R.string.search_title_nothingfound;
					}
					adapter.notifyDataSetChanged();
				}
			});

			// Only matches whose files still exist count as found and hide the title.
			found = true;
			// With showResults false, found is simply whether any file survived: 3 matches, all
			// deleted, give found false.
			if (results.size() == 0 && !showResults) {
				found = false;
			}
			
			// Posted after the adapter swap from the same thread, so it runs after that swap on
			// the UI queue.
			runOnUiThread(()->{
				showSearchDone();
			});
			
			return null;
		}
		

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reinflating discards the old views, so the list and title must be rebound and the search
		// run again.
		setContentView(R.layout.search_results);
		// The list of the new layout takes the results.
		searchResultsList = (ListView)findViewById(R.id.searchedtracklist);
		((TextView)findViewById(R.id.SearchTitle)).setText(titleResId);
		
		if(database == null) {
			database = new SongSearcher(this);
		}

		// If the activity was never given a search query, query is null here and the task
		// constructor throws.
		new SearchTask(query, this).execute();
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search_results);
        searchResultsList = (ListView)findViewById(R.id.searchedtracklist);
        toolbar = (Toolbar)findViewById(R.id.searchtoolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false); // hide the default title
        
        Intent intent = getIntent();
        // Any other action shows the empty layout with no search.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchFromIntent(intent);
        }
        
        // Clears TeldeFen's static selectedPath and tempPath on every creation of this screen.
        TeldeFen.selectedPath = null;
        TeldeFen.tempPath = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so later getIntent calls see the new search.
        setIntent(intent);            
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchFromIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch (item.getItemId()) {
	         case android.R.id.home:
	            // CLEAR_TOP returns to an existing TeldeFenActivity in the task and removes
	            // the activities above it, including this one.
	            Intent intent = new Intent(this, TeldeFenActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            this.startActivityForResult(intent, 0);
	            return true;
	       }
       
       // Every other item is also reported as handled, with no action taken.
       return true;
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reports the menu as shown without adding items.
		return true;
	}
    
	@Override
	public boolean onSearchRequested() {
		// Reports the search request as handled without opening any search UI.
		return true;
	}
	
	private View.OnClickListener noOpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	/**
	 * Adapter over TrackInfo items with recycled rows. Its three listeners are shared by all rows
	 * and find the row through the tag on the clicked view's parent.
	 */
	class ResultsAdapter extends ArrayAdapter {
		
		int layoutResId;
		Context context;
		/**
		 * Holds the same list passed to super, which is existingResults.
		 */
		List items = null;
		
		public ResultsAdapter(Context context, int textViewResourceId, List<TrackInfo> objects) {
			super(context, textViewResourceId, objects);
			this.layoutResId = textViewResourceId;
			this.context = context;
			this.items = objects;
		}

        /**
         * One instance serves every row's control icon.
         */
        private class ActionClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
            	// Relies on the control icon being a direct child of the row view that getView
            	// tagged with the holder.
            	ResultViewHolder holder = (ResultViewHolder)((View)v.getParent()).getTag();
      		
            	int position = holder.position;
                // Holds the row's track path, set in getView.
                String albumArtPath = holder.path;
                
                try {				
					QuickAction.setBackgroundColor(Color.DKGRAY);
					QuickAction.setTextColor(Color.WHITE);
					
					// The ids 13 and 10 are what handleAction dispatches on.
					ActionItem add2QueueItem 	= new ActionItem(13, v.getContext().getResources().getString(R.string.popup_actionitem_add2queue), R.drawable.menu_add2queue);
			        ActionItem tagItem 			= new ActionItem(10, v.getContext().getResources().getString(R.string.popup_actionitem_tag), R.drawable.menu_tag);

			        QuickAction stdMenu = new QuickAction(v.getContext(), 1);
                    	stdMenu.addActionItem(add2QueueItem);

                        stdMenu.addActionItem(tagItem);
                    stdMenu.show(v);
			
                    // The listener is attached right after show, before any item can be tapped.
                    stdMenu.setOnActionItemClickListener(item -> handleAction(albumArtPath, v, item));
				} catch (Exception e) {
					e.printStackTrace();
				}

            }
            
            /**
             * Action 13 appends the track to the service queue; 10 and 16 open a tag checklist
             * dialog. Any other id does nothing.
             */
            private void handleAction(final String url, final View listItemView, final ActionItem item)
            {
            	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(SearchResultsActivity.this);
            	
            	final FileItem clickedFileItem;
            	clickedFileItem = new FileItem(url, true);
        		
        		int actionId = item.getActionId();

        		if(actionId == 13)
        		{
					// The shared queue is created on first use. Each add appends, so queuing a
					// track twice lists it twice.
					if(FPService.queueItems == null)
    		    		FPService.queueItems = new Vector<FileItem>();
    		    	
					FPService.queueItems.addElement(clickedFileItem);

					Toast toast = Toast.makeText(listItemView.getContext(), "Added to Queue", Toast.LENGTH_SHORT);
    				toast.show();
        		}
        		else
        		if((actionId == 10) || (actionId == 16))
        		{
        			alertDialog.setNeutralButton("OK", (dialog, which) -> { } );
        			// A throwaway dialog from create() supplies the inflater. show() later builds
        			// a separate dialog from the same builder.
        			final LayoutInflater factory = alertDialog.create().getLayoutInflater();
        			final View layout = factory.inflate(R.layout.assign_tags, null);
        			final LinearLayout scrollArea = (LinearLayout) layout.findViewById(R.id.tagChooser);

        			// all defined tags
        			TagRepository db1 = new TagRepository(ResultsAdapter.this.getContext());
        			// Maps tag id to tag name; the ids become view ids below.
        			SparseArray<String> tags = db1.getTags();

        			// gather all tags for the given file
        			TagRepository db = new TagRepository(ResultsAdapter.this.getContext());

                    String selectedUrl = url;
        			if(actionId == 16) {
                        // For action 16 the pre-checked state comes from the service's active
                        // playlist item, not from url.
                        selectedUrl = FPService.getRecursivePlaylist().elementAt(FPService.activeItemInFolder);
        			}

                    ArrayList<Integer> tagIds = db.getTagIdsForFile(selectedUrl);
        			// create the checkboxes
        			for (int i = 0; i < tags.size(); ++i) {
        				// Rows and checkboxes are built with TeldeFen.getActivity() as their
        				// context, not with this activity.
        				TableRow check = new TableRow(TeldeFen.getActivity());


        			    // The tag id is stored as the view id, and the check listener reads it
        			    // back as the tag to change.
        			    check.setId(tags.keyAt(i));
        			    check.setLayoutParams(new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        			    CheckBox cb = new CheckBox(TeldeFen.getActivity());
        			    cb.setId(tags.keyAt(i));
        			    cb.setText(tags.valueAt(i));

        			    // pre-check the tags the file already has
        			    if (tagIds.contains(tags.keyAt(i))) {
        			    	cb.setChecked(true);
        			    }

        			    // update the file's tags when toggled
        			    cb.setOnCheckedChangeListener(new TagCheckListener(this, actionId, url));

        			    check.addView(cb);
        			    scrollArea.addView(check);
        			}

        			// There is no save step: each toggle is written at once, and OK only dismisses
        			// the dialog.
        			alertDialog.setView(layout);
        			alertDialog.show();
        		}

            }
            
            /**
             * Writes one file's tag membership each time a checkbox is toggled.
             */
            private class TagCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {

    			final ActionClickListener actionListener;
    			final int actionId;
    			final String filePath;
    			TagRepository tagDb;

    			TagCheckListener(ActionClickListener actionListener, int actionId, String filePath) {
    				this.actionListener = actionListener;
    				this.actionId = actionId;
    				this.filePath = filePath;
    				// Each checkbox listener opens its own TagRepository.
    				this.tagDb = new TagRepository(ResultsAdapter.this.getContext());
    			}

    			@Override
    			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
    				// checked tag
    				if (isChecked) {
    					// Only action 10 writes; under action 16 toggling changes just the
    					// checkbox.
    					if(actionId == 10)
    					{
    						// save file position into db
    						tagDb.addFileToTag(filePath, view.getId());
    					}
    				}
    				// unchecked
    				else {
    					if(actionId == 10)
    					{
    						// remove file position from db
    						tagDb.removeTagFromFile(filePath, view.getId());
    					}
    				}
    			}
    		}
        }
        
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ResultViewHolder holder = null;
			
			if (row == null) {
		    	//create a new view of my layout and inflate it in the row
				LayoutInflater inflater=((Activity)context).getLayoutInflater();
				row=inflater.inflate(layoutResId, parent, false);

		    	holder = new ResultViewHolder();
		    	holder.icon=(ImageView)row.findViewById(R.id.icon);
		    	holder.titleView=(TextView)row.findViewById(R.id.search_item_text);
				holder.controlView=(ImageView)row.findViewById(R.id.iconCtrl);

				holder.icon.setOnClickListener(openTrackListener);
				holder.titleView.setOnClickListener(openFolderListener);
				holder.controlView.setOnClickListener(actionButtonListener);

                holder.position = position;

				row.setTag(holder);
		    } else {
				holder=(ResultViewHolder)row.getTag();
		    }
			
			// The row label is TrackInfo's toString.
			holder.titleView.setText(((TrackInfo)items.get(position)).toString());
			holder.path=((TrackInfo)items.get(position)).getPath();
            holder.position = position;

			return row;
		}

		private ActionClickListener actionButtonListener = new ActionClickListener();

		private View.OnClickListener openTrackListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// holder.position indexes existingResults; a tap on row 5 opens
				// existingResults.get(5).
				ResultViewHolder holder = (ResultViewHolder)((View)v.getParent()).getTag();
	            // Only opening a track records lastSeekTime and sets updatePending. Opening the
	            // folder leaves both as they were.
	            TeldeFen.lastSeekTime = System.currentTimeMillis();

				Intent theIntent = new Intent(SearchResultsActivity.this, TeldeFenActivity.class);
	            theIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            // updatePath carries the track's folder and updateFullPath the file itself.
	            theIntent.putExtra("updatePath", ((TrackInfo)existingResults.get(holder.position)).getFolder());
	            theIntent.putExtra("updateFullPath", ((TrackInfo)existingResults.get(holder.position)).getPath());
                TeldeFen.updatePending = true;
	            FPService.rootPath = ((TrackInfo)existingResults.get(holder.position)).getFolder();
	            startActivity(theIntent);
	            // Finishing keeps the back button from returning to these results.
	            finish();
			}
		};
		
		private View.OnClickListener openFolderListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the same two extras and sets the same rootPath as the track listener.
				ResultViewHolder holder = (ResultViewHolder)((View)v.getParent()).getTag();
				
				Intent theIntent = new Intent(SearchResultsActivity.this, TeldeFenActivity.class);
	            theIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            theIntent.putExtra("updatePath", ((TrackInfo)existingResults.get(holder.position)).getFolder());
                theIntent.putExtra("updateFullPath", ((TrackInfo)existingResults.get(holder.position)).getPath());
                FPService.rootPath = ((TrackInfo)existingResults.get(holder.position)).getFolder();
	            startActivity(theIntent);
	            finish();
			}
		};
	}
	
	/**
	 * Per-row cache of child views plus the current track path and list position, stored as the
	 * row view's tag.
	 */
	class ResultViewHolder {
		ImageView icon;
		TextView titleView;
		ImageView controlView;
		String path;
        int position;
	}
}
