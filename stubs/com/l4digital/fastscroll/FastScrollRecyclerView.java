// Stand-in for the fast-scroll library, which no registry serves: a RecyclerView with a handle at
// its right edge; dragging the handle scrolls the list and shows the section text of the
// adapter's FastScroller.SectionIndexer in a bubble.
package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows a draggable handle and section bubble over the list. In this stub, the handle is always
 * gray and the bubble dark gray with white text, and the attributes go only to RecyclerView.
 * Colors set in layout XML therefore have no effect here, unlike the library, which reads its
 * handle and bubble colors from its own attributes.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleWidth;
    private final float handleHeight;
    private boolean dragging;
    private float handleTop;
    private CharSequence section;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handleWidth = 8 * density;
        handleHeight = 48 * density;
        handlePaint.setColor(Color.GRAY);
        bubblePaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(32 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() >= getWidth() - 3 * handleWidth && getAdapter() != null && getAdapter().getItemCount() > 0) {
            dragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float fraction = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
                int count = getAdapter().getItemCount();
                int position = Math.min(count - 1, (int) (fraction * count));
                scrollToPosition(position);
                handleTop = fraction * (getHeight() - handleHeight);
                section = getAdapter() instanceof FastScroller.SectionIndexer ? ((FastScroller.SectionIndexer) getAdapter()).getSectionText(position) : null;
                invalidate();
                return true;
            default:
                dragging = false;
                section = null;
                invalidate();
                return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (!dragging && range > 0) {
            handleTop = (getHeight() - handleHeight) * computeVerticalScrollOffset() / (float) range;
        }
        if (range > 0 || dragging) {
            canvas.drawRect(getWidth() - handleWidth, handleTop, getWidth(), handleTop + handleHeight, handlePaint);
        }
        if (section != null && section.length() > 0) {
            float radius = textPaint.getTextSize();
            float cx = getWidth() - handleWidth - 2 * radius;
            float cy = handleTop + handleHeight / 2;
            canvas.drawCircle(cx, cy, radius, bubblePaint);
            canvas.drawText(section.toString(), cx, cy + textPaint.getTextSize() / 3, textPaint);
        }
    }
}
