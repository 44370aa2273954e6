/*
 * Turns media-session commands (play, pause, seek, skip, voice search, browse selection, custom
 * actions and media keys) into direct changes to the static player state in FPService and
 * TeldeFen, then republishes the session's playback state. onPlay starts and binds the service
 * while unbound, then filters out plays that come soon after a call ends or right after a pause.
 * onPlayFromSearch queries MediaStore, rebuilds activeItems and calls onPlay with playFromSearch
 * set so that filter lets the play through. The timestamps lastPauseTime and lastSkipTime link
 * onPause, onSkipToNext and onPlay. updatePlaybackState builds the advertised actions, the shuffle
 * and shutdown custom actions and the current state, then stores the builder on the service for
 * the shutdown path to reuse.
 */
package com.teldefen;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.folderplayerpro.direct.R;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * This class handles media-session commands by acting directly on the static state in FPService
 * and TeldeFen.
 */
class TeldeFenSessionCallback extends MediaSessionCompat.Callback {

    // will hold the ms of the last pause
    long lastPauseTime = 0;
    /**
     * Set by onSkipToNext whether or not a skip happened; onPause reads it to turn a pause
     * arriving within 500 ms of a skip into two skip-backs.
     */
    long lastSkipTime = 0;

    // do I have to start playback from this search result?
    private boolean playFromSearch = false;
    /**
     * Changed only by serviceConnection's callbacks, which arrive after bindService returns, so a
     * second onPlay before the connection completes starts and binds the service again.
     */
    private boolean serviceBound = false;

    @Override
    public void onPlay() {
        // While the player is already playing this returns first; onPlayFromSearch stops it
        // before calling.
        if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) return;

        TeldeFen.log("OnPlay");
        // The service is started and bound before the call-interval check below, so it comes up
        // even when this play is then dropped.
        if (!serviceBound) {
            Intent serviceIntent = new Intent(TeldeFen.getContext(), FPService.class);
            serviceIntent.setAction("android.media.browse.MediaBrowserService");
            // On Android 8 and later a service started this way must go foreground soon, and the
            // notification is started right after.
            ContextCompat.startForegroundService(TeldeFen.getContext(), serviceIntent);
            TeldeFen.getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            FPService.startNotification();
            TeldeFen.log("createNotification - OnPlay");
        }

        // Drops the play, search plays included, within 15 s of FPService.lastCallEndTime; 12000
        // ms after a call returns here, 16000 ms continues. This return leaves playFromSearch set
        // for the next attempt.
        if (System.currentTimeMillis() - FPService.lastCallEndTime < 15000) {
            TeldeFen.log("Abandoning playback due to short interval of " + (System.currentTimeMillis() - FPService.lastCallEndTime));
            return;
        }

        TeldeFen.log("MSC.onPlay1");

        // ignore a play shortly after a pause, unless it comes from a search
        if (System.currentTimeMillis() - lastPauseTime < 500 && System.currentTimeMillis() - lastPauseTime > 99) {
            TeldeFen.log("DOUBLEclickdetected: " + (System.currentTimeMillis() - lastPauseTime));
            if (!playFromSearch) return;
        }
        // The search flag covers only the one play that gets this far.
        playFromSearch = false;

        if (FPService.activeItemPath == null) {
            return;
        }

        // An existing currentItem wins; otherwise an item is built from activeItemPath with the
        // global tag setting.
        TeldeFen.service.playSong(FPService.currentItem == null ? new FileItem(new File(FPService.activeItemPath), TeldeFen.tagsEnabled) : FPService.currentItem);
        TeldeFen.service.sendStartSongBroadcast();
    }

    /**
     * Only the bound flag is tracked; the binder passed on connection is not kept.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBound = true;
            TeldeFen.log("mBound is set - OnPlay");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            TeldeFen.log("MSCallback: Disconnected from service");
        }
    };

    // called for voice searches such as "play <song> on Folder Player"
    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        TeldeFen.log("MSC.onPlayFromSearch");
        // A non-null message makes updatePlaybackState publish STATE_ERROR, so this progress text
        // goes out as an error state.
        updatePlaybackState("Searching ...");

        // The parsed query's anyMusic and artistName fields choose between the whole-library query
        // and the artist/title match.
        SearchQuery sq = new SearchQuery(query, extras);

        Cursor cursor;
        // Every query reads the same columns; readers index DATA as column 3.
        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};

        // search all music
        if (sq.anyMusic) {
            String sortOrder = MediaStore.Audio.Media._ID;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Current media providers refuse a LIMIT inside the sort order, so the limit goes
                // in the query arguments: at most 100 rows, ordered by _ID.
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 100);
                cursor = TeldeFen.service.getApplicationContext().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, queryArgs, null);
            } else {
                // Older releases take the limit inside the sort string, giving "_id limit 100".
                sortOrder = String.format("%s limit 100", sortOrder);
                cursor = TeldeFen.service.getApplicationContext().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
            }

            // search artist and title
        } else {
            // Example: "The Beatles on Folder Player Pro" becomes "the beatles on folder player
            // pro", loses the whole word "the", then loses "on folder player pro" and trims to
            // "beatles". The longer "pro" phrases are removed before the shorter ones, so no stray
            // "pro" is left, and "on a folder" is normalised first so it matches.
            String searchQuery = query.toLowerCase().replaceAll("\\bthe\\b", "").replace("on a folder", "on folder").replace("on folder player pro", "").replace("on folder player", "").replace("folder player pro", "").replace("folder player on", "").trim();

            // prefer the artist name given with the search
            if (sq.artistName != null) {
                // An artist name from the extras replaces the cleaned text entirely.
                searchQuery = sq.artistName.toLowerCase();
            }
            TeldeFen.log("... searching for " + searchQuery);

            // The same term is matched as a substring of either artist or title, with no sort
            // order or limit, so every match is read.
            cursor = TeldeFen.service.getApplicationContext().getContentResolver()
                    .query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                            MediaStore.Audio.Media.ARTIST + " LIKE ?" + " OR " + MediaStore.Audio.Media.TITLE + " LIKE ?",
                            new String[]{"%" + searchQuery + "%", "%" + searchQuery + "%"},
                            null);
        }

        TeldeFen.log("Android Auto: found how many? " + cursor.getCount());
        try {
            // With no rows, the existing activeItems and current track stay as they were.
            if (cursor.getCount() == 0) {
                updatePlaybackState("Could not find music");
            } else {
                // The results replace the playing list.
                FPService.activeItems = new LinkedHashMap<>();

                if (cursor.moveToNext()) {
                    // A playing song stops, and the found one starts from its beginning.
                    if (FPService.mediaPlayer != null && FPService.mediaPlayer.playing) {
                        FPService.mediaPlayer.stop(false);
                    }
                    FPService.songPosition = 0;
                    // Column 3 is DATA, the file path, which serves as both key and item source.
                    FPService.activeItemPath = cursor.getString(3);
                    // Set before onPlay so its double-click filter does not discard this play when
                    // it follows a pause by 100 to 499 ms.
                    playFromSearch = true;

                    // ensure the first item played is in activeItems...
                    FPService.activeItems.put(cursor.getString(3), new FileItem(cursor.getString(3), true));
                    TeldeFen.log("MSC: oPFS: onPlay()");
                    // With currentItem cleared, onPlay builds the item from the path just set.
                    FPService.currentItem = null;
                    // onPlay runs before the remaining rows are read, so at that moment
                    // activeItems holds only the first track.
                    onPlay();
                }
                // add other tracks to activeItems
                while (cursor.moveToNext()) {
                    FPService.activeItems.put(cursor.getString(3), new FileItem(cursor.getString(3), true));
                }
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onPause() {
        // Example: a skip at time t and a pause at t+300 ms give two onSkipToPrevious calls with
        // no pause, and lastPauseTime is not updated.
        if (System.currentTimeMillis() - lastSkipTime < 500) {
            TeldeFen.log("Tripleclickdetected");
            onSkipToPrevious();
            onSkipToPrevious();
            return;
        }
        if (FPService.mediaPlayer != null) {
            FPService.mediaPlayer.pause(true);
        }
        TeldeFen.log("MSC.onPause");

        updatePlaybackState(null);

        if (TeldeFen.service != null) TeldeFen.service.notifyStopped(true);

        // Read by onPlay's double-click window.
        lastPauseTime = System.currentTimeMillis();
    }

    @Override
    public void onSeekTo(long position) {
        TeldeFen.log("MSC.onSeekTo");

        // Ignored when either the service or the player is absent.
        if (TeldeFen.service != null && FPService.mediaPlayer != null) {
            FPService.mediaPlayer.seekTo(position, true);
            TeldeFen.service.updateMediaSession();
        }
    }

    @Override
    public void onStop() {
        // Unlike onPause there is no skip-timing check and no lastPauseTime stamp, so a play right
        // after a stop is not filtered as a double click.
        if (FPService.mediaPlayer != null) {
            FPService.mediaPlayer.pause(true);
        }
        TeldeFen.log("MSC.onStop");
        updatePlaybackState(null);
        TeldeFen.service.notifyStopped(true);
    }

    @Override
    public void onSkipToPrevious() {
        TeldeFen.log("MSC.onSkipToPrev");
        // A preference of 0 selects processPreviousSong; any other value uses skipBack.
        if (AppPreferences.getInt("prefSkipByDefault").intValue() == 0) {
            TeldeFen.service.processPreviousSong(true);
        } else {
            TeldeFen.service.skipBack();
        }
    }

    @Override
    public void onSkipToQueueItem(long id) {
        TeldeFen.log("onSkipToQueueItem");
    }

    @Override
    public void onSkipToNext() {
        TeldeFen.log("MSC.onSkip");
        if (TeldeFen.service != null && FPService.mediaPlayer != null) {
            // This call precedes the advance in both modes.
            TeldeFen.service.deleteCurrentFile(true);
            if (AppPreferences.getInt("prefSkipByDefault").intValue() == 0) {
                // With the preference at 0, the advance goes through the track-end listener as if
                // the track had finished.
                TeldeFen.service.trackEndListener.handle(FPService.mediaPlayer);
            } else {
                TeldeFen.service.skipForward();
            }
        }
        lastSkipTime = System.currentTimeMillis();
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        TeldeFen.log("MSC.onCustom");
        // The flag flips first, and the rest of this branch rebuilds the order to match the new
        // value.
        if (action.equals("com.teldefen.shuffle")) {
            TeldeFen.isShuffle = !TeldeFen.isShuffle;

            if (TeldeFen.service != null && new File(FPService.activeItemPath).isDirectory()) {
                try {
                    // The counter is reset before the tree walk, which fills TeldeFen.filePaths;
                    // the list is then reversed.
                    TeldeFen.directoryCount = 0;
                    TeldeFen.collectFilesInTree(FPService.activeItemPath);
                    Collections.reverse(TeldeFen.filePaths);
                    TeldeFen.service.setPlaylistFiles(new Vector<>(TeldeFen.filePaths));
                    // The shuffle happens after the Vector copy, so setPlaylistFiles gets tree
                    // order. The playlist takes the new order, the playing track first when
                    // shuffled, and the counter follows that track.
                    String playing = FPService.currentItem != null ? FPService.currentItem.getPath() : null;
                    if (TeldeFen.isShuffle) Collections.shuffle(TeldeFen.filePaths);
                    // Example: tree order [a, b, c] with b playing may shuffle to [c, b, a]; b is
                    // removed and reinserted, giving [b, c, a]. Unshuffled, b stays at index 1.
                    if (TeldeFen.isShuffle && TeldeFen.filePaths.remove(playing)) TeldeFen.filePaths.add(0, playing);
                    FPService.setRecursivePlaylist(TeldeFen.filePaths);

                    if (TeldeFen.filePaths.size() > 0) {
                        // A playing path absent from the list gives indexOf -1, which clamps to 0.
                        FPService.activeItemInFolder = Math.max(0, TeldeFen.filePaths.indexOf(playing));
                        FPService.currentItem = new FileItem(TeldeFen.filePaths.elementAt(FPService.activeItemInFolder), TeldeFen.tagsEnabled);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The shared list is cleared after use, so the next tree shuffle collects it
                // again.
                TeldeFen.filePaths = null;
            } else {
                if (TeldeFen.isShuffle) {
                    // Without a directory, the current map is shuffled with activeItemPath kept
                    // first.
                    FPService.activeItems = TeldeFen.shuffleKeepingFirst(FPService.activeItems, FPService.activeItemPath);
                } else {
                    if (TeldeFen.getContext() != null) {
                        // Turning shuffle off reloads folder order from playingInPath; with no
                        // context the shuffled map stays.
                        FPService.activeItems = TeldeFen.getFilesInDirectory(TeldeFen.getContext(), FPService.playingInPath, TeldeFen.tagsEnabled, 15);
                    }
                }
            }

            // Republishing swaps the shuffle icon to match isShuffle.
            updatePlaybackState(null);
        }

        // This is a separate if, not an else, and the suffix matches the shutdown action id
        // published in updatePlaybackState.
        if (action.endsWith(".shutdown")) {
            if (FPService.mediaPlayer != null) {
                if (FPService.mediaPlayer.playing) {
                    // The stopped notice goes out only when something was playing.
                    FPService.mediaPlayer.stop(true);
                    TeldeFen.service.notifyStopped(true);
                }
                FPService.mediaPlayer.release();
                // With the player nulled, handlers that check FPService.mediaPlayer skip player
                // calls from now on.
                FPService.mediaPlayer = null;
            }
            if (TeldeFen.service != null)
                TeldeFen.service.saveState();
            TeldeFen.log("Shutdown action");

            // Termination is requested everywhere except on a television device.
            TeldeFenActivity.terminateApp = !TeldeFen.isTelevision(TeldeFen.getContext());

            FPService service = TeldeFen.service;

            // let the widget's play button start the player again
            Intent i = new Intent(service, FPWidgetProvider41reg.class);
            i.setAction("com.teldefen.widget.START_FP_AND_PLAY");
            // The immutable flag is added only from API 23, where it exists.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pending = PendingIntent.getBroadcast(service, 0, i, flags);
            FPService.widget41Views.setOnClickPendingIntent(R.id.play_button, pending);
            // The widget's play button is rebound to a broadcast to the widget provider, so a tap
            // can start playback again.
            FPService.appWidgetManager.updateAppWidget(FPService.widget41Component, FPService.widget41Views);

            // Reuses the builder stored by updatePlaybackState, with the state set to STATE_NONE
            // at position 0.
            service.mediaSession.setPlaybackState(service.playbackStateBuilder
                    .setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f).build());

            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // A failed cancel is ignored so shutdown continues.
                notificationManager.cancel(2018);
            } catch (IllegalArgumentException ignore) {
            }

            if (TeldeFen.activity != null) {
                TeldeFen.activity.finish();
            }
            service.stopForeground(true);

            // On a television device the sequence ends here: resources stay, and the service is
            // neither unbound nor stopped.
            if (TeldeFen.isTelevision(service.getApplicationContext())) return;

            try {
                TeldeFen.log("Action Shutdown: release resources");
                service.releaseResources();
                TeldeFen.log("STOPSELF");
                // A bound service would outlive stopService.
                if (serviceBound) {
                    TeldeFen.getContext().unbindService(serviceConnection);
                    serviceBound = false;
                }
                service.stopService(new Intent(service.getApplicationContext(), FPService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver cb) {
        TeldeFen.log("onCommand");
    }

    @Override
    public void onPrepare() {
        TeldeFen.log("onPrepare");
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        // mediaId is used directly as the file path of the chosen track.
        FPService.songPosition = 0;
        TeldeFen.log("songpos reset ms1");
        TeldeFen.log("MSC.onPlayFromMediaId");
        if (TeldeFen.isShuffle) {
            // Shuffled, the folder items are reordered with the chosen id kept first; otherwise a
            // shallow copy of the map keeps folder order without sharing the map object.
            FPService.activeItems = TeldeFen.shuffleKeepingFirst(FPService.folderItems, mediaId);
        } else {
            FPService.activeItems = (LinkedHashMap<String, FileItem>) FPService.folderItems.clone();
        }
        FPService.activeItemPath = mediaId;
        FPService.currentItem = null;
        FPService.activeItemInFolder = -1;

        // This path skips onPlay's call-interval and double-click filters and always reads tags.
        TeldeFen.service.playSong(new FileItem(new File(FPService.activeItemPath), true));
        TeldeFen.service.sendStartSongBroadcast();
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        TeldeFen.log("onMediaButtonEvent");
        KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int keyCode = keyEvent.getKeyCode();
        // Only key-down events are handled; every other action returns false.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            return false;

        // the stop key pauses playback
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // The stop key goes through onPause, including its skip-timing check, rather than
            // onStop.
            onPause();
            return true;
        }

        //If play button clicked, onPlay().
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            TeldeFen.log("MSC: oMBE: onPlay()");
            onPlay();
            return true;
        }

        // Other keys go to the default handling, which dispatches them to this callback's own
        // methods.
        return super.onMediaButtonEvent(mediaButtonEvent);
    }

    // publishes the current playback state; a non-null message reports an error
    public void updatePlaybackState(String errorMsg) {
        TeldeFen.log("updatePlaybackState");

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();

        // These actions tell controllers which commands the session accepts.
        stateBuilder.setActions(PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);

        // The icon is the black variant while shuffle is on and the white one while it is off.
        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.teldefen.shuffle", TeldeFen.service.getApplicationContext().getResources().getString(R.string.actionbar_shuffle_title), TeldeFen.isShuffle ? R.drawable.ic_shuffle_black : R.drawable.ic_shuffle_white).build());

        stateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.folderplayerpro.shutdown", TeldeFen.service.getApplicationContext().getResources().getString(R.string.menu_exit), R.drawable.ic_shutdown).build());

        if (errorMsg != null) {
            stateBuilder.setErrorMessage(errorMsg);
            stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, 1, SystemClock.elapsedRealtime());

        } else {
            // The state is PLAYING only when a player exists and reports playing, otherwise
            // PAUSED, at FPService.songPosition.
            stateBuilder.setState(FPService.mediaPlayer != null && FPService.mediaPlayer.playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, FPService.songPosition, 1);
        }
        // The notification manager is created lazily on the first publish that finds it missing.
        if (FPService.notificationManager == null) try {
            TeldeFen.log("MediaNotificationManager is null, starting 3");
            FPService.notificationManager = new MediaNotificationManager(TeldeFen.service);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Stored on the service so the shutdown action can reuse this builder.
        TeldeFen.service.playbackStateBuilder = stateBuilder;
        TeldeFen.service.mediaSession.setPlaybackState(stateBuilder.build());

        TeldeFen.log("StartNotification - updatePlaybackState");
        FPService.notificationManager.startNotification();
    }
}
