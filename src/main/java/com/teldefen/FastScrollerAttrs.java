/*
 * Holds the index constants and the matching attribute array for a fast scroller's styled
 * attributes, so a styled-attribute lookup can read each value by its constant.
 */
package com.teldefen;

import com.folderplayerpro.direct.R;

public abstract class FastScrollerAttrs {
    public static final int FastScroller_bubbleColor = 0;
    public static final int FastScroller_bubbleSize = 1;
    public static final int FastScroller_bubbleTextColor = 2;
    public static final int FastScroller_bubbleTextSize = 3;
    public static final int FastScroller_handleColor = 4;
    public static final int FastScroller_hideScrollbar = 5;
    public static final int FastScroller_showBubble = 6;
    public static final int FastScroller_showTrack = 7;
    public static final int FastScroller_trackColor = 8;

    /**
     * The order here must match the constants above, because each constant is a position in this
     * array; for example, index 4 is handleColor.
     */
    public static final int[] FastScroller = new int[] {R.attr.bubbleColor, R.attr.bubbleSize, R.attr.bubbleTextColor, R.attr.bubbleTextSize, R.attr.handleColor, R.attr.hideScrollbar, R.attr.showBubble, R.attr.showTrack, R.attr.trackColor};
}
