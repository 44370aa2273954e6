// Stand-in for the quick-action popup library, which no registry serves: a popup of icon-and-text
// entries shown at a view, telling its listener which entry was tapped.
package quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
    public static final int VERTICAL = 1;

    private static int backgroundColor = Color.DKGRAY;
    private static int textColor = Color.WHITE;

    public interface OnActionItemClickListener {
        void onItemClick(ActionItem item);
    }

    private final Context context;
    private final LinearLayout list;
    private final PopupWindow popup;
    private OnActionItemClickListener listener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        list.setBackgroundColor(backgroundColor);
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        popup.setOutsideTouchable(true);
    }

    public static void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public static void setTextColor(int color) {
        textColor = color;
    }

    public void addActionItem(ActionItem item) {
        TextView entry = new TextView(context);
        entry.setText(item.getTitle());
        entry.setTextColor(textColor);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        entry.setPadding(padding, padding, padding, padding);
        entry.setCompoundDrawablePadding(padding);
        entry.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        entry.setOnClickListener(v -> {
            popup.dismiss();
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
        list.addView(entry);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }

    public void dismiss() {
        popup.dismiss();
    }

}
