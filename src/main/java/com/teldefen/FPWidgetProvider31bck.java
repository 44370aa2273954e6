package com.teldefen;

import android.widget.RemoteViews;

import com.folderplayerpro.direct.R;

/**
 * Home-screen widget of layout fpwidget31bck, filled by FPService like the 4x1 one.
 */
public class FPWidgetProvider31bck extends FPWidgetProvider41reg {
    @Override
    RemoteViews serviceViews() {
        return FPService.widget31BckViews;
    }

    @Override
    int layout() {
        return R.layout.fpwidget31bck;
    }
}
