/*
 * Routes the content-view, menu, title and lifecycle calls of a framework PreferenceActivity to an
 * AppCompatDelegate, so that subclasses can use AppCompat views and menus inside a preference
 * screen. The delegate is created on first use and shared by every override. Lifecycle hooks call
 * the framework method and the delegate in a fixed order. Content views go only through the
 * delegate, not the framework window.
 */
package com.teldefen;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{

    /**
     * Created on first use by getDelegate. Every override reaches it only through that method, so
     * it is never read while still null.
     */
    private AppCompatDelegate delegate;

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams)
    {
        getDelegate().addContentView(view, layoutParams);
    }

    private AppCompatDelegate getDelegate()
    {
        if (delegate == null)
        {
            // No AppCompatCallback is supplied, so the delegate has no callback to report
            // action-mode events to.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public MenuInflater getMenuInflater()
    {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The view factory must be installed before any view is inflated, so it comes first and
        // ahead of super.onCreate.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // The framework is torn down first, then the delegate releases its own state.
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        // Forwarding the title keeps the delegate's action bar in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // The layout is inflated into the delegate's content area, so AppCompat widgets get their
        // styling.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams)
    {
        getDelegate().setContentView(view, layoutParams);
    }

}
