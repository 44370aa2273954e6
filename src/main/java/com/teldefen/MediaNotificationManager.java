/*
 * Keeps one foreground media notification, id 2018, in step with the service's media session and
 * turns taps on its buttons into session transport commands. The constructor finds the session
 * token and builds one broadcast PendingIntent per button, and startNotification registers this
 * object as the receiver for those actions. It also starts a controller callback that rebuilds the
 * notification on each metadata or playback state change. A stopped or empty state, or
 * stopNotification, removes the notification, unregisters the receiver and leaves the foreground.
 * The shutdown button also releases the player and stops the service.
 */
package com.teldefen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.folderplayerpro.direct.R;

import java.util.Arrays;
import java.util.Locale;

import app.util.ThemeUtils;

public class MediaNotificationManager extends BroadcastReceiver {

    /**
     * Static so that the static createNotificationChannel can reach it; it falls back to
     * TeldeFen.service when this is still null.
     */
    private static NotificationManager notificationManager;

    private final FPService service;

    /**
     * Theme colorPrimary of the service, or dark gray when the theme does not define it.
     */
    private final int          accentColor;

    /**
     * Null until the service hands out a token; mediaController and transportControls are only set
     * once this is non-null.
     */
    private MediaSessionCompat.Token    sessionToken;

    private MediaControllerCompat       mediaController;

    private MediaControllerCompat.TransportControls transportControls;

    private PlaybackStateCompat     playbackState;

    private MediaMetadataCompat     mediaMetadata;

    private final PendingIntent pauseIntent;

    private final PendingIntent playIntent;

    private final PendingIntent prevIntent;

    private final PendingIntent nextIntent;

    private final PendingIntent stopIntent;
    
    private final PendingIntent shutdownIntent;

	/**
	 * Action slots for the compact view, counted as if Previous sits at slot 0; createNotification
	 * shifts them onto the real button indexes.
	 */
	final int[] compactActionsNoRewind = new int[] { 1, 2 };
    final int[] compactActionsWithRewind = new int[] { 0, 1, 2 };


        public MediaNotificationManager(FPService service) throws RemoteException
        {
                this.service = service;

                // Runs before anything else so that mediaController exists when startNotification
                // reads from it.
                updateSessionToken();

                accentColor = ThemeUtils.getThemeColor(service, R.attr.colorPrimary, Color.DKGRAY);

                notificationManager =
			(NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

		String pkg = TeldeFen.getContext().getPackageName();
		int immutabilityFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)? 0x0 | PendingIntent.FLAG_IMMUTABLE: 0;
                // All six share request code 100 but differ by action, so each is a separate
                // PendingIntent; FLAG_CANCEL_CURRENT replaces any left from an earlier instance,
                // and setPackage keeps the broadcast inside this app.
                pauseIntent = PendingIntent.getBroadcast(service, 100,
                        new Intent("com.teldefen.pause").setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT | immutabilityFlag);
                playIntent = PendingIntent.getBroadcast(service, 100,
                        new Intent("com.teldefen.play").setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT | immutabilityFlag);

                prevIntent = PendingIntent.getBroadcast(service, 100,
                        new Intent("com.teldefen.prev").setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT | immutabilityFlag);
                nextIntent = PendingIntent.getBroadcast(service, 100,
                        new Intent("com.teldefen.next").setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT | immutabilityFlag);
                stopIntent = PendingIntent.getBroadcast(service, 100,
                        new Intent("com.teldefen.stop").setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT | immutabilityFlag);
                shutdownIntent = PendingIntent.getBroadcast(service, 100,
                        new Intent("com.folderplayerpro.shutdown").setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT | immutabilityFlag);

                // Clears notifications left from a previous run before a new one is posted.
                notificationManager.cancelAll();
        }

        /**
         * Posts the notification and starts tracking the session to keep it
         * updated.
         */
        public void startNotification() {
        	// Normally runs once until stopNotification resets started, but on Huawei devices the
        	// whole block runs again on every call. mediaController must be set here, so a session
        	// token must have been found.
        	if (!started || Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei") ) {

                mediaMetadata = mediaController.getMetadata();
                playbackState = mediaController.getPlaybackState();
        		TeldeFen.log("not mStarted OR Huawei");

                mediaController.registerCallback(controllerCallback);
                // Built while started is still false, so updateOngoing marks this first
                // notification as not ongoing.
                Notification notification = createNotification(FPService.defaultAlbumArt);
                if (notification != null) {

                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.teldefen.next");
                    filter.addAction("com.teldefen.pause");
                    filter.addAction("com.teldefen.play");
                    filter.addAction("com.teldefen.prev");
                    filter.addAction("com.teldefen.stop");
                    filter.addAction("com.folderplayerpro.shutdown");
                    service.registerReceiver(this, filter);


                    // Uses the same id 2018 that the callback later passes to notify, so updates
                    // replace this notification.
                    service.startForeground(2018, notification);
                    TeldeFen.log("NotificationMgr: Started Foreground");
                
                    // Set only when a notification was built; with no playback state yet
                    // createNotification returns null and a later call tries again.
                    started = true;
                } else {
                	TeldeFen.log("Notification is null");
                }
        	}
        }

        /**
         * Removes the notification and stops tracking the session.
         */
        public void stopNotification() {
                TeldeFen.log("Stopping Notification ..." + started);

                if (started) {
                        started = false;
                }
                if (mediaController != null) {

                    mediaController.unregisterCallback(controllerCallback);
                }

                // cancel runs first, so the notification goes even when unregisterReceiver then
                // throws for a receiver that was never registered.
                try {
                        notificationManager.cancel(2018);
                        service.unregisterReceiver(this);
                } catch (IllegalArgumentException ex) {
                        // ignore if the receiver is not registered
                }
                  if (service != null)
                    service.stopForeground(true);
           		if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei") ) {
                    try {
                        notificationManager.cancel(2018);
                    } catch (IllegalArgumentException ex) {
                        // ignore
                    }        		
                }
        }

                /**
                 * Update the state based on a change on the session token. Called either when
                 * we are running for the first time or when the media session owner has destroyed the session
                 * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
                 */
                private void updateSessionToken() {
                  MediaSessionCompat.Token freshToken = service.getSessionToken();
                  // Acts on a first token (old null, new non-null) or on a changed token. If the
                  // new token is null after a non-null one, the callback is unregistered and
                  // sessionToken becomes null while mediaController keeps its old value.
                  if ((sessionToken == null && freshToken != null) ||
                	      (sessionToken != null && !sessionToken.equals(freshToken))) {
                    if (mediaController != null) {
                      mediaController.unregisterCallback(controllerCallback);
                    }
                    sessionToken = freshToken;
                    TeldeFen.log("New session token setup");
                    if (sessionToken != null) {
                      mediaController = new MediaControllerCompat(service, sessionToken);
                      transportControls = mediaController.getTransportControls();
                      // Before startNotification the callback is registered there, so it is only
                      // moved to the new controller here when already started.
                      if (started) {
                        mediaController.registerCallback(controllerCallback);
                      }
                    }
                  }
              }

        @Override
        public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                TeldeFen.log("Received intent with action " + action);
                // transportControls comes from the session, so these buttons go through the same
                // session callbacks as other media controls.
                switch (action) {
                case "com.teldefen.pause":
                        transportControls.pause();
                        break;
                case "com.teldefen.play":
                        transportControls.play();
                        break;
                case "com.teldefen.next":
                        transportControls.skipToNext();
                        break;
                case "com.teldefen.prev":
                        transportControls.skipToPrevious();
                        break;
                case "com.teldefen.stop":
                        transportControls.stop();
                        break;
                // Not in the filter registered by startNotification, so this case is only reached
                // if the broadcast arrives by another route, and it then does nothing.
                case "com.teldefen.stop_cast":
                        break;
                case "com.folderplayerpro.shutdown":
                	// Points the 4x1 widget's play button at a broadcast with action
                	// START_FP_AND_PLAY to FPWidgetProvider41reg, since the service is about to go
                	// away.
                	Intent widgetIntent = new Intent(service, FPWidgetProvider41reg.class);
    				widgetIntent.setAction("com.teldefen.widget.START_FP_AND_PLAY");
    				int flags = 0;
    				flags = flags | PendingIntent.FLAG_UPDATE_CURRENT;
    				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    					flags = flags | PendingIntent.FLAG_IMMUTABLE;
    				PendingIntent sender = PendingIntent.getBroadcast(service, 0, widgetIntent,flags );
    				FPService.widget41Views.setOnClickPendingIntent(R.id.play_button, sender);
        			FPService.appWidgetManager.updateAppWidget(FPService.widget41Component, FPService.widget41Views);

        			// Stops and reports stopped only if playing, then always releases and clears
        			// the shared player so nothing else can use it.
        			if (FPService.mediaPlayer != null) {
    					if (FPService.mediaPlayer.playing) {
    						TeldeFen.log("MNM: stop on shutdown");
    						FPService.mediaPlayer.stop(true);
    						TeldeFen.service.notifyStopped(true);
    					}
    					FPService.mediaPlayer.release();
    					FPService.mediaPlayer = null;
    				}
           		stopNotification();
 					// On a television the service and its resources are left running; elsewhere
 					// resources are released and the service is stopped.
 					if ((TeldeFen.service != null) && !TeldeFen.isTelevision(TeldeFen.getContext())) {
 					   try {

 						  TeldeFen.service.releaseResources();
                    	  TeldeFen.log("Action Shutdown: release resources");
                    	  TeldeFen.service.stopService(new Intent(service.getApplicationContext(), FPService.class));
                    	  TeldeFen.log("STOPSELF");


 					   } catch (Exception e) {
 						   e.printStackTrace();
 					   }
 					} 
                    
                    break;
                default:
                        TeldeFen.log("Unknown intent ignored. ");
                }
        }

        /**
         * Creates a Notification for the current song being played.
         */
        private Notification createNotification(Bitmap albumArt) {
                // Without a playback state there is nothing to choose the play or pause button
                // from, so callers get null and post nothing.
                if (playbackState == null ) {
                        TeldeFen.log("No mPlaybackState");

                        return null;
                }

                // When the session has no metadata, a fallback is built from the file at
                // FPService.activeItemPath, with its folder as the album.
                if (mediaMetadata == null) {
        			FileItem activeItem = new FileItem(FPService.activeItemPath, true);

        	        MediaMetadataCompat.Builder metadataBuilder =
        	                new MediaMetadataCompat.Builder();

        			metadataBuilder.putString(
        		    android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE, activeItem.getTitle());
        	        metadataBuilder.putString(
        	    			    android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST, activeItem.getDisplayArtist());
        	        metadataBuilder.putString(
        	        			    android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, activeItem.getArtist());
        	        metadataBuilder.putString(
        		    android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM, activeItem.getFolder());
        	        mediaMetadata = metadataBuilder.build();
				}
                MediaDescriptionCompat description = mediaMetadata.getDescription();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            createNotificationChannel();
                          }

                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(service, "com.teldefen.MUSIC_CHANNEL_ID");

                // Worked example: with Previous and Next both allowed, the buttons are Previous 0,
                // Play/Pause 1, Next 2, Shutdown 3, so playPauseButtonPosition is 1 and
                // lastPlaybackAction is 2. With rewind the slots 0, 1 and 2 map to 0, 1 and 2;
                // without rewind only 1 and 2. Shutdown always comes after lastPlaybackAction, so
                // it never enters the compact view.
                int playPauseButtonPosition = addPlaybackActions(notificationBuilder);
                // Without Previous every index shifts down by one, and only Previous, Play/Pause
                // and Next, as far as they were added, go into the compact view.
                int lastPlaybackAction = playPauseButtonPosition + ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0 ? 1 : 0);
                int[] compactActions = new int[3];
                int compactCount = 0;
                for (int index : AppPreferences.getBoolean("prefRewindInNotification") ? compactActionsWithRewind : compactActionsNoRewind) {
                        int shifted = index - 1 + playPauseButtonPosition;
                        // Indexes that fall below 0 or past the last playback button are dropped.
                        // For example, with no Previous button, slot 0 becomes -1 and is skipped.
                        if (shifted >= 0 && shifted <= lastPlaybackAction) compactActions[compactCount++] = shifted;
                }

                notificationBuilder
                        .setDeleteIntent(stopIntent)
                        .setProgress(10, 3, true)
								.setSmallIcon(R.drawable.musicfolder_notification)
								.setVisibility(Notification.VISIBILITY_PUBLIC)

                        .setOnlyAlertOnce(true)
                        // Set the pending intent to be triggered when the notification is clicked
                        .setContentIntent(createContentIntent(description))

                        .setContentTitle(description.getTitle())
                        .setContentText(description.getSubtitle())
                        .setLargeIcon(albumArt);

                // On Huawei devices with Android 5.0 or 5.1, the media style and its compact actions
                // are left off. The compact indexes must stay below the number of actions added.
                if (!TeldeFen.isHuaweiLollipop)
                    notificationBuilder.setStyle(
                                new androidx.media.app.NotificationCompat.MediaStyle()
                                        .setShowActionsInCompactView(Arrays.copyOf(compactActions, compactCount))
                                        .setShowCancelButton(true)
                                        .setCancelButtonIntent(stopIntent)
                                        .setMediaSession(sessionToken));

                // set whether the notification can be swiped away
                updateOngoing(notificationBuilder);

                return notificationBuilder.build();
        }

            /**
             * Creates the channel only when it does not exist yet, so repeated calls leave the
             * user's settings for it alone. IMPORTANCE_LOW posts without sound.
             */
            private static void createNotificationChannel() {

                if (notificationManager == null) {
                    notificationManager =  (NotificationManager) TeldeFen.service.getSystemService(Context.NOTIFICATION_SERVICE);

                }

                // The user-visible name of the channel.
                String name = "TeldeFen background playback";
                // The user-visible description of the channel.
                String description = "Folder Player's one and only notification channel";
                int importance = NotificationManager.IMPORTANCE_LOW;

                if (notificationManager.getNotificationChannel("com.teldefen.MUSIC_CHANNEL_ID") == null) {

                    NotificationChannel mChannel = null;
                        mChannel = new NotificationChannel("com.teldefen.MUSIC_CHANNEL_ID", name, importance);
                    // Configure the notification channel.
                    mChannel.setDescription(description);
                    mChannel.setShowBadge(false);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }
        /**
         * Adds the previous, play/pause, next and shutdown actions to a notification builder.
         *
         * @param notificationBuilder the builder to add actions to.
         * @return the index of the play/pause button
         */
        private int addPlaybackActions(NotificationCompat.Builder notificationBuilder) {
                // The index returned counts the actions added here, which createNotification uses
                // to line up its compact-view slots.
                int playPauseButtonPosition = 0;
                // If skip to previous action is enabled
                if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
                        notificationBuilder.addAction(R.drawable.ic_skip_previous_white_48dp,
                                "Previous Track", prevIntent);

                        // With a "skip to previous" button, the play/pause button is the second one.
                        playPauseButtonPosition = 1;
                }

                // Play and pause button
                PendingIntent playPauseIntent;
                String label;
                int icon;
                // Any state other than STATE_PLAYING, such as paused or buffering, shows Play.
                if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        label = "Pause";
                        icon = R.drawable.ic_pause_white_48dp;
                        playPauseIntent = pauseIntent;
                } else {
                        label = "Play";
                        icon = R.drawable.ic_play_arrow_white_48dp;
                        playPauseIntent = playIntent;
                }
                try {
                        if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei")) {
                                Toast.makeText(TeldeFen.getActivity(), "state " + label, Toast.LENGTH_SHORT);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                notificationBuilder.addAction(new NotificationCompat.Action(icon, label, playPauseIntent));

                // If skip to next action is enabled
                if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
                        notificationBuilder.addAction(R.drawable.ic_skip_next_white_48dp,
                                "Next Track", nextIntent);
                }

                {
                            // Added on every build and always last, after the optional Next
                            // button.
                            notificationBuilder.addAction(R.drawable.ic_shutdown,
                                    "Shutdown", shutdownIntent);
                }

                return playPauseButtonPosition;
        }

        private PendingIntent createContentIntent(MediaDescriptionCompat description) {
                Intent openUI = new Intent(service, TeldeFenActivity.class);
                // SINGLE_TOP reuses the activity when it is already on top instead of stacking a
                // new one.
                openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                int flagImmutable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
                // Request code 100 matches the broadcasts, but an activity PendingIntent is
                // separate from a broadcast one, so none of them replace each other.
                return PendingIntent.getActivity(service, 100,
                        openUI, PendingIntent.FLAG_CANCEL_CURRENT | flagImmutable);
        }

        /**
         * Update the notificationBuilder's "ongoing" state.
         *
         * When true, the notification cannot be swiped by the user
         */
        private void updateOngoing(NotificationCompat.Builder notificationBuilder) {
                // Can only be swiped away unless started, the session reports playing and the
                // shared player is really playing, all three at once.
                if (playbackState != null && started) {
                        boolean ongoing = (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING)
                                && FPService.mediaPlayer != null && FPService.mediaPlayer.playing;
                        notificationBuilder.setOngoing(ongoing);
                } else {
                        notificationBuilder.setOngoing(false);
                }
        }

        // Keeps the notification in sync with the media session.
        private final MediaControllerCompat.Callback controllerCallback = new
                MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                        mediaMetadata = metadata;
                        Notification notification = createNotification(FPService.defaultAlbumArt);
                        if (notification != null) {
                                // Posting again with id 2018 replaces the notification in place.
                                notificationManager.notify(2018, notification);
                        }
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                        playbackState = state;
                        // STOPPED and NONE remove the notification and the foreground state; every
                        // other state rebuilds it.
                        if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE) {
                                MediaNotificationManager.this.stopNotification();
                        } else {
                                Notification notification = createNotification(FPService.defaultAlbumArt);
                                if (notification != null) {
                                        notificationManager.notify(2018, notification);
                                }
                        }
                }

                @Override
                public void onSessionDestroyed() {
                        super.onSessionDestroyed();
                        TeldeFen.log("Session was destroyed, resetting to the new session token");
									// update the session unless the app is being terminated
									if (!TeldeFenActivity.terminateApp) updateSessionToken();
                }
        };

	/**
	 * Set by startNotification once the notification is in the foreground, and cleared by
	 * stopNotification; updateSessionToken and updateOngoing read it.
	 */
	public  boolean started = false;

}
