// Stand-in for the quick-action popup library, which no registry serves: one entry of the popup.
package quickaction;

public class ActionItem {
    private final int actionId;
    private final String title;
    private final int iconResId;

    public ActionItem(int actionId, String title) {
        this(actionId, title, 0);
    }

    public ActionItem(int actionId, String title, int iconResId) {
        this.actionId = actionId;
        this.title = title;
        this.iconResId = iconResId;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }
}
