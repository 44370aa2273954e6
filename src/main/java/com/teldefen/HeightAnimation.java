package com.teldefen;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
	
	private View view;

	public HeightAnimation(View view, int duration) {
	    setDuration(duration);
	    this.view = view;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
	    super.applyTransformation(interpolatedTime, t);	        
	    if(interpolatedTime < 1.0f){
	        // Minimum height grows from 1x to 2x of density*rowHeightDp across the animation.
	        view.setMinimumHeight((int) (TeldeFenActivity.density * TeldeFen.rowHeightDp * (interpolatedTime+1)));	        
	        view.requestLayout();
	        try{
	        	int activeItemIndex=TeldeFenActivity.displayedPaths.indexOf(FPService.activeItemPath);
	        	// The list scrolls only when the active item is the last list entry. Missing lists are
	        	// swallowed.
	        	if (FPService.folderItems.size()-1==activeItemIndex) TeldeFenActivity.trackList.scrollToPosition(activeItemIndex);
	        }catch(Exception e){e.printStackTrace();}
	    }
	    else{
	    	// At the end, the animation flag is turned off.
	    	TeldeFen.setAnimationEnabled(false);
	    	TeldeFen.updateWarningOnUi();
	    }
	}
}
