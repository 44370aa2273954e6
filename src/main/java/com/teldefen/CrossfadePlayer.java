/*
 * Plays tracks through two MediaPlayer instances, one active and one inactive as chosen by
 * activePlayerId, so the next track can be prepared and then overlapped with a volume crossfade or
 * chained without a gap. start sets speed and a low starting volume, starts the active player,
 * takes audio focus, updates the media session and widgets, and calls scheduleFade. scheduleFade
 * sets two timers: one fires near the track end to notify the shared static listener and ramp the
 * inactive player down, the other ramps the active player up. Fade timing comes from the crossfade
 * offset preference through updateFadeSettings, and an offset that yields a zero interval turns on
 * gapless mode. pause and stop cancel those timers, store the position in FPService and the
 * service's history, and show the paused state; much of the state lives in static fields of
 * FPService, TeldeFen and AppPreferences.
 */
package com.teldefen;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.folderplayerpro.direct.R;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

class CrossfadePlayer
{	
	/**
	 * The two players; activePlayerId picks which one plays, and the other is used to load and
	 * prepare the next source.
	 */
	MediaPlayer player1,player2;
	/**
	 * Duration as scaled by getDuration and stored by scheduleFade; getDuration also reads this
	 * stored value to decide its long-track correction.
	 */
	private int trackDuration;
	/**
	 * Set by scheduleFade when too little time remains for a full crossfade; then both timer tasks
	 * skip their volume ramps.
	 */
	private boolean nearEnd;
	/**
	 * One-shot timers that each scheduleFade creates anew after cancelling the old ones; pause and
	 * stop cancel them too.
	 */
	private Timer crossfadeTimer,volumeTimer;
	/**
	 * True when fadeIntervalMs is 0, which happens when the offset is smaller than fadeSteps
	 * (including offset 0); volumes are then set straight to full rather than ramped.
	 */
	private boolean gapless=false;
	/**
	 * Set to "cantplay" by start when the active player neither plays nor reports a valid
	 * duration.
	 */
	String playError="";	
	/**
	 * Volume change per fade step: 0.95 of replayGain split over fadeSteps, e.g. gain 1 and 10
	 * steps gives 0.095.
	 */
	private float volumeStep=1;
	/**
	 * 2 selects player2; any other value selects player1, in both getActivePlayer and
	 * getInactivePlayer.
	 */
	short activePlayerId=1;
	/**
	 * fadeInCounter runs from 0 and fadeOutCounter from 1 up to fadeSteps; each task resets its
	 * counter and cancels its own timer once past fadeSteps.
	 */
	private int fadeInCounter=0,fadeOutCounter=1;
	/**
	 * Static, so a single listener is shared by every instance; it is notified at the crossfade
	 * point, or on completion when crossfade is off.
	 */
	private static PlayerEventListener playbackListener;
	/**
	 * onPrepared clears it only when the active player finishes preparing, so preparing the
	 * inactive player leaves it unchanged.
	 */
	private boolean startOnPrepare=false;
	/**
	 * Created inside the scheduled tasks of scheduleFade; any previous timer is cancelled before a
	 * new one is made.
	 */
	private Timer fadeInTimer,fadeOutTimer;
	private TimerTask fadeInTask,fadeOutTask;
	/**
	 * Static and shared by all instances. Example: offset 5000 gives fadeSteps 5000*2/1000 = 10
	 * and an interval of 5000/10 = 500 ms.
	 */
	private static int fadeSteps=20,fadeIntervalMs=1;	
	/**
	 * Id of the player holding a prepared next source, or 0 for none; setInactiveSource, reset and
	 * the gapless branch of start clear it.
	 */
	static int preparedPlayerId;
	static String pendingSource;
	/**
	 * While true, fade tasks keep counting steps but change no volume; seekTo and start set it
	 * back to false.
	 */
	boolean fadeCancelled=false;
	boolean preparing=false;
	public Context context;
	/**
	 * Intended play state: set by start and by synchronous prepare, cleared by pause and stop.
	 */
	boolean playing=false;
	
	/**
	 * The balance preference divided by 5 gives panFactor, and only a negative value lowers the
	 * right channel. Example: balance -2 gives panFactor -0.4 and right gain 0.6, which is then
	 * multiplied by replayGain and capped at 1.
	 */
	private float getRightVolume(){
		float panFactor= AppPreferences.getInt("prefStereoBalance")/5f;
		float rightgain=1;
		if(panFactor>=0) rightgain=1;
		else rightgain=1+panFactor;		
		return Math.min(FPService.replayGain*rightgain,1);
	}
	
	/**
	 * Creates the active player if it is null, so callers get an instance even before it has been
	 * set up.
	 */
	MediaPlayer getActivePlayer(){
		if(activePlayerId==1 && player1==null) initPlayer1();
		if(activePlayerId==2 && player2==null) initPlayer2();
		return activePlayerId==2? player2 : player1;		
	}	
	
	/**
	 * Lazily creates the active player, not the one returned; the result is the opposite slot of
	 * getActivePlayer.
	 */
	private MediaPlayer getInactivePlayer(){
		if(activePlayerId==1 && player1==null) initPlayer1();
		if(activePlayerId==2 && player2==null) initPlayer2();
		return activePlayerId==2? player1 : player2;
	}
	
	/**
	 * Creates player1 if it is absent and attaches the shared listeners, so both players report to
	 * the same prepared, error and completion handlers.
	 */
	private void initPlayer1(){
		if (player1==null) player1=new MediaPlayer();
		player1.setOnPreparedListener(preparedListener);
		player1.setOnErrorListener(errorListener);	
		player1.setOnCompletionListener(completionListener);
	}
	private void initPlayer2(){
		if (player2==null) player2=new MediaPlayer();
		player2.setOnPreparedListener(preparedListener);
		player2.setOnErrorListener(errorListener);	
		player2.setOnCompletionListener(completionListener);
	}
	
	/**
	 * Reads player1 directly, without the lazy creation that getActivePlayer performs.
	 */
	int getPlayer1SessionId(){
		return player1.getAudioSessionId();
	}
	
	int getPlayer2SessionId(){
		return player2.getAudioSessionId();
	}
	
	/**
	 * Offset in milliseconds, subtracted from the remaining track time; 0 turns off fade
	 * scheduling and lets the completion listener notify instead.
	 */
	int getCrossFadeOffset(){
		return AppPreferences.getInt("prefCrossFadeOffset");
	}
	
	int getPosition(){
		return getActivePlayer().getCurrentPosition();		
	}
		
	/**
	 * Reports the duration at the current speed: a 300000 ms track at speed preference 200 gives
	 * round(300000/2.0) = 150000.
	 */
	public int getDuration(){
		int ret=0, duration=getActivePlayer().getDuration();
		// The condition reads the trackDuration field last stored by scheduleFade. Example: a
		// duration of 600000 gains 600000*4/1200 = 2000 ms.
		if(trackDuration>9*60*1000) {
	    	duration+=duration*4/1200; //tracks longer than 9 minutes get a small duration correction	
		}		
		ret=Math.round(duration/(AppPreferences.getInt("prefSpeed")*0.01f));	    
		// MediaPlayer returns -1 when no duration is available, so a negative result is replaced
		// by 10000 ms.
		if(ret<0){ 
			TeldeFen.log("Negative duration - called in wrong state?");
			ret=10000;
		}
	    return ret; 
	}	
	     
	CrossfadePlayer(Context context){	
		this.context=context;
		fadeCancelled=false;
		// At 1000 ms and above this gives 2 steps per second of offset (3000 gives 6); below 1000
		// it uses 10 steps.
		fadeSteps=AppPreferences.getInt("prefCrossFadeOffset") > 999? AppPreferences.getInt("prefCrossFadeOffset")*2/1000 : 10;
		initPlayer1();		
		initPlayer2();
		// Both players must exist and fadeSteps must be set before this divides by fadeSteps.
		updateFadeSettings();
	}
		
	void updateFadeSettings(){
		// fadeSteps is at least 2 here; start calls this each time, so a changed offset or
		// replayGain updates the interval and step size while fadeSteps keeps its constructor
		// value.
		fadeIntervalMs=AppPreferences.getInt("prefCrossFadeOffset")/fadeSteps;
		volumeStep=0.95f*FPService.replayGain/fadeSteps;	
		gapless= fadeIntervalMs==0;
	}
		
	/**
	 * For the inactive player it returns at once, so a prepared next track waits. For the active
	 * player it sets full volume at song start or in gapless mode, seeks to
	 * FPService.songPosition, and starts playback unless startOnPrepare is set.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
	    public void onPrepared(MediaPlayer mPlayer)
	    {
	    	TeldeFen.log("Running onprepare for "+(getActivePlayer()==mPlayer?"":"in")+"active");
	    	if(getInactivePlayer()==mPlayer){
	    		TeldeFen.log("Prepare Only: abandoning playback for inactive "+(activePlayerId==1? 2: 1));	    		
	    		return;
	    	}	    		    
	    	// Full volume only at song start with no other player sounding; otherwise start's low
	    	// level and the fade-in ramp set it.
	    	if(!gapless && FPService.songPosition==0 && !getInactivePlayer().isPlaying() && !FPService.duckedForFocus) {
	    		applyVolume();
	    		Log.d("TeldeFen", "Volume Changed to full: OnPrepListener for "+activePlayerId);
	    	}
	    	if(!FPService.duckedForFocus && gapless) applyVolume();
	    	TeldeFen.log("SeekTo onStart SongPos is: "+FPService.songPosition);	    	
	    	// fromPrepare true keeps seekTo from rescheduling the fade, which start does itself.
	    	seekTo(FPService.songPosition,true);
		    if(FPService.songPosition>0) seekTo(FPService.songPosition,true);
	    	// prepare(async=true) sets this flag, so that prepare completes without starting. The
	    	// flag is consumed once.
	    	if(startOnPrepare) startOnPrepare=false;
	    	else start();
	    }
	};

    /**
     * Returning false makes MediaPlayer treat the error as unhandled, so it then calls the
     * completion listener.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
        	Log.d("TeldeFen","CMP: Error Registered: what: "+what+" extra: "+extra);
			return false;
        }
    };
		
	/**
	 * With crossfade on, the crossfade timer notifies the listener instead. Here it needs a
	 * non-empty active path, a registered listener and playing set.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
                    TeldeFen.log("Executing Native OCL - songpos: "+FPService.songPosition+" mp position: "+mediaPlayer.getCurrentPosition()+" cmp position: "+getPosition());
                    //only called if not using crossfade at the moment
                    if(getCrossFadeOffset()==0){
                            if(FPService.activeItemPath.length()>0 && playbackListener!=null && playing){
                                    notifyListener(CrossfadePlayer.this);
                            }
                    }
            }
    };
		
	public boolean isPlaying(){		
		// Also true while the playing flag is set before the player itself runs, for example after
		// a synchronous prepare.
		return getActivePlayer().isPlaying() || playing;
	}
	
	/**
	 * true shows the play icon and false the pause icon on four widget layouts, then the
	 * notification is refreshed unless the app is terminating. Any exception, such as unset widget
	 * views, is caught and printed.
	 */
	void updateWidgets(boolean playPaused){
		try{						
			FPService.widget41Views.setBitmap(R.id.play_button, "setImageBitmap", playPaused?FPService.playButtonBitmap:FPService.pauseButtonBitmap);
			FPService.widget51Views.setBitmap(R.id.play_button, "setImageBitmap", playPaused?FPService.playButtonBitmap:FPService.pauseButtonBitmap);
			FPService.widget51BckViews.setBitmap(R.id.play_button, "setImageBitmap", playPaused?FPService.playButtonBitmap:FPService.pauseButtonBitmap);
			FPService.widget31BckViews.setBitmap(R.id.play_button, "setImageBitmap", playPaused?FPService.playButtonBitmap:FPService.pauseButtonBitmap);        	
			FPService.appWidgetManager.updateAppWidget(FPService.widget41Component, FPService.widget41Views);
			FPService.appWidgetManager.updateAppWidget(FPService.widget51Component, FPService.widget51Views);
			FPService.appWidgetManager.updateAppWidget(FPService.widget51BckComponent, FPService.widget51BckViews);
			FPService.appWidgetManager.updateAppWidget(FPService.widget31BckComponent, FPService.widget31BckViews);				        			        
			if(!TeldeFenActivity.terminateApp){
				TeldeFen.log("createNotification - CMP");
				FPService.startNotification();
			}
		}catch(Exception e){e.printStackTrace();}
	}
		
	/**
	 * Returns early when neither the flag nor either player shows playback; otherwise it clears
	 * playing, cancels the fade timers, pauses whichever player runs and records the position.
	 */
	public void pause(boolean storeposition)
	{		

		if(!playing && !player2.isPlaying() && !player1.isPlaying()) {
			return;
		}
		playing=false; 		
		if(TeldeFen.activity!=null) TeldeFen.activity.updateScreenLock();
		if (crossfadeTimer!=null){
			crossfadeTimer.cancel();						
		}
		if (volumeTimer!=null){
			volumeTimer.cancel();						
		}		
		
		if(player1.isPlaying()){
			player1.pause();
			TeldeFen.log("mp1 Paused");
		}
		if(player2.isPlaying()){			
			player2.pause();
			TeldeFen.log("mp2 Paused");
		}
		// A pause during a fade leaves the active player at its ramp level; this sets it back to
		// full balance-adjusted volume.
		applyVolume();
		
		long pos=getPosition();
		
		if(TeldeFen.service!=null && TeldeFen.service.positionHistory==null) TeldeFen.service.positionHistory=new LinkedHashMap<Integer, Long>();
							
		// The position is kept as a resume point only when more than a second remains: a duration
		// of 200000 with the position at 199500 stores nothing.
		if(TeldeFen.service!=null && getDuration() - pos > 1000){
			TeldeFen.service.positionHistory.put(FPService.activeItemPath.hashCode(), pos);								
			TeldeFen.log("Save history for (1) "+FPService.activeItemPath);
		}
		
		if(TeldeFen.service!=null){						
			// The position is saved only when storeposition is set, while the session state is
			// updated either way.
			if(storeposition && pos>=0) {
				FPService.songPosition=pos;
				TeldeFen.service.saveState();
			}
			if(TeldeFen.service.mediaSession!=null) TeldeFen.service.mediaSession.setPlaybackState(TeldeFen.service.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, FPService.songPosition, 1.0f).build());
			TeldeFen.log("set playback state on pause");
		}
		
		TeldeFen.log("NotifyWidget: CMP2");		
		updateWidgets(true);							
	}
	
	/**
	 * A synchronous call marks playing before prepare. onPrepareFinished runs even on failure, and
	 * TeldeFen.service must be set here.
	 */
	boolean prepare(boolean async, String caller)
	{
		boolean success=true;
		preparing=true;
		// Both branches call the blocking prepare below; async only decides whether playing is set
		// beforehand and whether onPrepared skips its start.
		if(!async) {
			playing=true;
			if(TeldeFen.activity!=null) TeldeFen.activity.updateScreenLock();				
		}
		startOnPrepare=async;
		TeldeFen.log("CMP.prepare() - async: "+activePlayerId+", "+caller+" songPos: "+FPService.songPosition);
		try {
			getActivePlayer().prepare();
		} catch (Exception e) {
			e.printStackTrace();
			success=false;
		}		
    	TeldeFen.service.onPrepareFinished();    	 		
		return success;
	}
		
	/**
	 * If prepare throws, no player counts as prepared: setInactiveSource cleared preparedPlayerId.
	 */
	void prepareInactive(String source) throws IOException{
		getInactivePlayer().prepare();
		// Set only after prepare returns, always to the other slot: active 1 gives 2, active 2
		// gives 1.
		preparedPlayerId=activePlayerId==1?2:1;
		pendingSource=source;
		TeldeFen.log("Preparing inactive: "+preparedPlayerId+" "+pendingSource);
	}
		
	private static void notifyListener(CrossfadePlayer player){
		if ( playbackListener != null ) {
			playbackListener.handle(player);
		}
	}
	
	public void release(){
		if(player1!=null) player1.release();					
		if(player2!=null) player2.release();					
	}
		
	public void reset(){
		TeldeFen.log("Resetting, active player is "+this.activePlayerId);
		getActivePlayer().reset();
		// A reset player no longer holds the song it was prepared with.
		if(preparedPlayerId==activePlayerId) preparedPlayerId=0;
	}
	
	/**
	 * Computes when the crossfade starts from the remaining time and offset, then starts two
	 * timers: crossfadeTask at that delay and volumeTask at once.
	 */
	void scheduleFade(){
		
		if(getCrossFadeOffset()==0) return;
		
		nearEnd=false;
		trackDuration=getDuration();
		Log.d("TeldeFen","scheduleOnComplete");
		long executeAt=0;
		
		// Example: duration 240000, position 0 and offset 5000 give a delay of 235000 ms.
		executeAt=trackDuration - FPService.songPosition - getCrossFadeOffset();			
		// Under 10 s left, it fires at the very end without ramps, e.g. after 8000 ms when 8000
		// remain.
		if(trackDuration-FPService.songPosition<10000){
			executeAt=trackDuration-FPService.songPosition;
			nearEnd=true;
		}
		else if((trackDuration-FPService.songPosition<100000  && executeAt <0) || (trackDuration-FPService.songPosition <getCrossFadeOffset()*2)){				
			executeAt=trackDuration-FPService.songPosition-7000;
			nearEnd=true;
		}
		// Both nearEnd cases skip the ramps, so full volume is set here unless ducked.
		if (nearEnd && !FPService.duckedForFocus) applyVolume();
		
		TimerTask crossfadeTask = new TimerTask() {
	    	@Override
	    	public void run() {
	    		// Each one-shot Timer runs its task on its own thread, so this gives that thread a
	    		// Looper exactly once for code called through the listener.
	    		Looper.prepare();				
	    		notifyListener(CrossfadePlayer.this);									
				if(!nearEnd){
		    		fadeOutTask =new TimerTask() {
				    	@Override
				    	public void run() {	
				    		// Once past fadeSteps the counter is set back to 1 for the next fade
				    		// and the timer stops itself.
				    		if (fadeOutCounter>fadeSteps) {
				    			fadeOutCounter=1;
				    			fadeOutTimer.cancel();
				    			return;
				    		}
				    		if(!fadeCancelled) try{											
				    			// Styles 1 and 3 leave the outgoing volume unchanged, and so do
				    			// gapless mode and ducking.
				    			if(!gapless && !FPService.duckedForFocus 
								    && !(AppPreferences.getInt("prefCrossFadeStyle")==1 || AppPreferences.getInt("prefCrossFadeStyle")==3)) {
				    				// Squared curve: with gain 1 and step 0.095, counter 1 gives
				    				// 0.905² ≈ 0.819 and counter 10 gives 0.05² = 0.0025.
				    				float vol=(float) Math.pow(FPService.replayGain-fadeOutCounter*volumeStep, 2.0)/FPService.replayGain;
				    				getInactivePlayer().setVolume(vol,vol);
				    			}
				    		}catch(Exception e){e.printStackTrace();}    			
							fadeOutCounter++;
				    	}
			    	};					
			    	fadeOutCounter=1;
					if(fadeOutTimer!=null) {
						fadeOutTimer.cancel();						
					}									    						    
					fadeOutTimer=new Timer();
					// Timer rejects a zero period, and a zero interval means gapless, so no ramp
					// is scheduled then.
					if (fadeIntervalMs>0){						    				
						fadeOutTimer.schedule(fadeOutTask, 0,fadeIntervalMs);
					}	
				}
			}
		};
    	
    	// Runs at once and ramps the active player up from the 0.05 level set in start.
    	TimerTask volumeTask = new TimerTask() {
	    	@Override
	    	public void run() {	
	    		Looper.prepare();									
	    		if(!nearEnd){
		    		fadeInTask =new TimerTask() {
				    	@Override
				    	public void run() {	
				    		// After the last step it restores full volume on the active player
				    		// and, unless gapless or ducked, silences the inactive one.
				    		if(fadeInCounter>fadeSteps){
				    			fadeInCounter=0;
				    			fadeInTimer.cancel();
				    			try{
				    				if(!FPService.duckedForFocus) applyVolume();
				    				if(!gapless && !FPService.duckedForFocus) getInactivePlayer().setVolume(0.0f,0.0f);				    				
				    			}catch (IllegalStateException e){e.printStackTrace();}
				    			return;
				    		}	
				    		if(!fadeCancelled) {
				    			try {
				    				if(!FPService.duckedForFocus) {
				    					// Jumps straight to full volume when gapless, when no
				    					// outgoing player is sounding, or for styles 2 and 3;
				    					// otherwise it ramps.
				    					if(gapless || !getInactivePlayer().isPlaying() || AppPreferences.getInt("prefCrossFadeStyle")==3 || AppPreferences.getInt("prefCrossFadeStyle")==2) {					    						
				    						applyVolume();
				    						Log.d("TeldeFen","Active Player to max volume");
				    					}
				    					else {
				    						// With step 0.095, counter 0 gives 0.05² = 0.0025 and
				    						// counter 10 gives (0.95+0.05)² = 1.
				    						float volume=(float) Math.pow(fadeInCounter*volumeStep+0.05f, 2.0);				    			
				    						getActivePlayer().setVolume(volume,volume);				    							
				    					}				    					
				    				}
				    			} catch (Exception e){ e.printStackTrace();}
				    		}
							fadeInCounter++;				    		
				    	}
			    	};					
			    	fadeInCounter=0;
					if(fadeInTimer!=null) {
						fadeInTimer.cancel();
						fadeInTimer.purge();
					}								    			
					fadeInTimer=new Timer();
					if(fadeIntervalMs>0 && !nearEnd) fadeInTimer.schedule(fadeInTask, 0,fadeIntervalMs);
				}
			}
		};
    	    
		// Cancelling the previous timers keeps an earlier schedule, for example one made before a
		// seek, from also firing.
		if (crossfadeTimer!=null){
			crossfadeTimer.cancel();						
		}
		if (volumeTimer!=null){
			volumeTimer.cancel();						
		}	
		crossfadeTimer=new Timer();
		volumeTimer=new Timer();

		// Timer rejects a negative delay, so a position past the computed end fires at once
		// instead.
		if(executeAt <0) executeAt=0;
		crossfadeTimer.schedule(crossfadeTask,executeAt);
		volumeTimer.schedule(volumeTask,0);
	}
	
	/**
	 * Stores msec in FPService.songPosition before seeking; on API 26 and above SEEK_NEXT_SYNC
	 * lands on a sync frame at or after msec.
	 */
	public void seekTo(long msec, boolean fromPrepare){
		fadeCancelled=false;
		
		FPService.songPosition=msec;						
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			getActivePlayer().seekTo(msec, MediaPlayer.SEEK_NEXT_SYNC);
		}
		else getActivePlayer().seekTo((int)msec);
		
		// A fade time depends on position, so a user seek during playback reschedules it. Calls
		// from prepare or start skip this, since start schedules it itself.
		if(getActivePlayer().isPlaying() && !fromPrepare){
			scheduleFade();
		}	
	}	
	
	void setDataSource(String string) throws IOException{
		getActivePlayer().setDataSource(string);					
	}
	
	/**
	 * MediaPlayer accepts setDataSource only from the idle state, hence the reset;
	 * preparedPlayerId stays 0 until prepareInactive succeeds.
	 */
	void setInactiveSource(String string) throws IOException{
		TeldeFen.log("Setting source for inactive");
		getInactivePlayer().reset();
		preparedPlayerId=0;
		getInactivePlayer().setDataSource(string);					
	}
			
	/**
	 * Sets both players to the same level, without balance or replay gain.
	 */
	public void setVolume(float v){
		if(player1!=null) player1.setVolume(v, v);
		if(player2!=null) player2.setVolume(v, v);
	}
	
	/**
	 * Full volume: replayGain times each channel's balance gain, each capped at 1.
	 */
	void applyVolume(){
		if(getActivePlayer()!=null) getActivePlayer().setVolume(getLeftVolume(), getRightVolume());
	}
	
	/**
	 * Example: 50 percent with channel gains 0.8 and 1 gives 0.4 and 0.5.
	 */
	void setVolumePercent(float volumePercent){
		if(getActivePlayer()!=null) getActivePlayer().setVolume(getLeftVolume() * volumePercent / 100, getRightVolume() * volumePercent / 100);
	}
	
	/**
	 * Mirrors getRightVolume: only a positive balance lowers the left channel, and balance 5 gives
	 * panFactor 1 and silences it.
	 */
	private float getLeftVolume(){
		float panFactor= AppPreferences.getInt("prefStereoBalance")/5f;
		float leftgain=1;
		if(panFactor<=0) leftgain=1;
		else leftgain=1-panFactor;		
		return Math.min(FPService.replayGain*leftgain,1);
	}
	
	/**
	 * Writes the static field, so the most recent call from any instance takes effect.
	 */
	void setPlaybackListener(PlayerEventListener listener) {
		playbackListener=listener;
	}
	
	/**
	 * fadeSettings are refreshed first because the volume choice and scheduleFade read gapless,
	 * fadeIntervalMs and volumeStep.
	 */
	public void start(){
		playing=true; 
		if(TeldeFen.activity!=null) TeldeFen.activity.updateScreenLock();
		updateFadeSettings();

        try{
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        		// The preference is a percentage, so 150 sets speed 1.5.
        		getActivePlayer().setPlaybackParams(getActivePlayer().getPlaybackParams().setSpeed(AppPreferences.getInt("prefSpeed")*0.01f));      		          	  
        	}
		} catch (Exception e){TeldeFen.log("IllegalStateException， if the internal player engine has not been initialized or has been released.");}
				
		// for gapless
		if(gapless && getInactivePlayer()!=null && getInactivePlayer().isPlaying()){
			// In gapless mode an outgoing player that is still playing is stopped rather than
			// faded.
			getInactivePlayer().stop();
		}
		
		// Starting at 0.05 gives volumeTask its base level to ramp up from; when ducked, the
		// volume is left as it is.
		if(!FPService.duckedForFocus && !gapless) getActivePlayer().setVolume(0.05f, 0.05f);
		else if(!FPService.duckedForFocus) applyVolume();
		getActivePlayer().start();
		TeldeFen.log("CMP: started playing active "+activePlayerId);
		
        //request audiofocus        
        if(FPService.audioManager != null && TeldeFen.service!=null){   
        	FPService.audioManager.requestAudioFocus(TeldeFen.service, AudioManager.STREAM_MUSIC,
    		    AudioManager.AUDIOFOCUS_GAIN);
        }
        
        fadeCancelled=false;
        
        if(TeldeFen.service!=null && TeldeFen.service.mediaSession!=null) {
        	TeldeFen.service.mediaSession.setPlaybackState(TeldeFen.service.playbackStateBuilder
        		.setState(PlaybackStateCompat.STATE_PLAYING, FPService.songPosition, 1.0f).build());
        	TeldeFen.service.mediaSession.setActive(true);
        }
        // Scheduled after start so the fade is computed from a playing active player.
        scheduleFade();   		        
        
        // Starting removes this track's resume point; pause and stop store it again.
        if(TeldeFen.service.positionHistory!=null) TeldeFen.service.positionHistory.remove(FPService.activeItemPath.hashCode());
        TeldeFen.log("NotifyWidget: CMP1");
        updateWidgets(false);
        
        //restart the active player if it did not start
		if(!getActivePlayer().isPlaying() && !AppPreferences.getBoolean("prefGaplessEnable")) {
			TeldeFen.log("Trying to Restart Player");
			// fromPrepare true keeps seekTo from scheduling a second fade.
			seekTo(0, true);
			getActivePlayer().start();
		}		
		
		// getDuration never gives a negative value, so the player's own duration is read.
		if(!getActivePlayer().isPlaying() && getActivePlayer().getDuration()<0) {
			playError="cantplay";
		}
		

		// With crossfade off, gapless enabled and playSequence other than 3, the inactive player
		// is emptied and, if FPService.prepareNextSong reports success, chained with
		// setNextMediaPlayer so it continues right after the active one.
		if (getCrossFadeOffset()==0 && FPService.playSequence!=3 && AppPreferences.getBoolean("prefGaplessEnable")){
			TeldeFen.log("Preparing gapless");
			try{
				getInactivePlayer().reset();
				preparedPlayerId=0;
				if(FPService.prepareNextSong()) getActivePlayer().setNextMediaPlayer(getInactivePlayer());
			} catch (Exception e) {e.printStackTrace();}		
		}		
	}
	
	/**
	 * The history is written before playing is cleared, because only a playing track's position is
	 * recorded there.
	 */
	public void stop(boolean storePosition){
    			
    	if(FPService.audioManager != null && TeldeFen.service!=null) FPService.audioManager.abandonAudioFocus(TeldeFen.service);	               	
       
		if(TeldeFen.service!=null && TeldeFen.service.positionHistory==null) TeldeFen.service.positionHistory=new LinkedHashMap<Integer, Long>();				
					
		if(TeldeFen.service!=null && getDuration() - getPosition() > 1000){
			if(playing) {
				TeldeFen.service.positionHistory.put(FPService.activeItemPath.hashCode(), (long) getPosition());
			}	
			TeldeFen.log("Save history for (2) "+FPService.activeItemPath);
		}			
		
		playing=false;
		if(TeldeFen.activity!=null) TeldeFen.activity.updateScreenLock();
		
		if(TeldeFen.service!=null && storePosition && getPosition() >= 0) {
			FPService.songPosition=getPosition();
			TeldeFen.service.saveState();			
		}		
		if(TeldeFen.service!=null){						
			if(TeldeFen.service.mediaSession!=null) TeldeFen.service.mediaSession.setPlaybackState(TeldeFen.service.playbackStateBuilder
					.setState(PlaybackStateCompat.STATE_PAUSED, FPService.songPosition, 1.0f).build());
		}
		
		if (crossfadeTimer!=null){
			crossfadeTimer.cancel();						
		}
		if (volumeTimer!=null){
			volumeTimer.cancel();						
		}
		
		// Stopped players must be prepared again before they can start, as MediaPlayer requires.
		if(player1.isPlaying()){
			player1.stop();
			TeldeFen.log("mp1 stopped");
		}
		if(player2.isPlaying()){			
			player2.stop();	
			TeldeFen.log("mp2 stopped");
		}
		applyVolume();
		
        TeldeFen.log("NotifyWidget: CMP3");		
        updateWidgets(true);				
	}	

}
