/*
 * Holds fixed int identifiers for dimensions: compat button insets, padding and corner size,
 * compat notification icon limits, and notification icon sizes, margins, padding and text sizes;
 * the abstract class is only a holder for constants.
 */
package app.res;

public abstract class DimenIds {
    /**
     * The compat values run consecutively, in name order, from 2131165296 to 2131165302.
     */
    public static final int compat_button_inset_horizontal_material = 2131165296;
    public static final int compat_button_inset_vertical_material = 2131165297;
    public static final int compat_button_padding_horizontal_material = 2131165298;
    public static final int compat_button_padding_vertical_material = 2131165299;
    public static final int compat_control_corner_material = 2131165300;
    public static final int compat_notification_large_icon_max_height = 2131165301;
    public static final int compat_notification_large_icon_max_width = 2131165302;
    /**
     * The notification values form a second consecutive run in name order, from 2131165943 to
     * 2131165957.
     */
    public static final int notification_action_icon_size = 2131165943;
    public static final int notification_action_text_size = 2131165944;
    public static final int notification_big_circle_margin = 2131165945;
    public static final int notification_content_margin_start = 2131165946;
    public static final int notification_large_icon_height = 2131165947;
    public static final int notification_large_icon_width = 2131165948;
    public static final int notification_main_column_padding_top = 2131165949;
    public static final int notification_media_narrow_margin = 2131165950;
    public static final int notification_right_icon_size = 2131165951;
    public static final int notification_right_side_padding_top = 2131165952;
    public static final int notification_small_icon_background_padding = 2131165953;
    public static final int notification_small_icon_size_as_large = 2131165954;
    public static final int notification_subtext_size = 2131165955;
    public static final int notification_top_pad = 2131165956;
    public static final int notification_top_pad_large_text = 2131165957;
}
