package com.teldefen;

import android.widget.RemoteViews;

import com.folderplayerpro.direct.R;

/**
 * Home-screen widget of layout fpwidget51reg, filled by FPService like the 4x1 one.
 */
public class FPWidgetProvider51reg extends FPWidgetProvider41reg {
    @Override
    RemoteViews serviceViews() {
        return FPService.widget51Views;
    }

    @Override
    int layout() {
        return R.layout.fpwidget51reg;
    }
}
