// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/app_bar_main.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import com.example.noise_library.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class AppBarMainBinding {
    private final LinearLayout rootView;

    public final Toolbar toolbar;
    public final BottomNavigationView bottomNav;

    private AppBarMainBinding(
            LinearLayout rootView,
            Toolbar toolbar,
            BottomNavigationView bottomNav) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.bottomNav = bottomNav;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static AppBarMainBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.app_bar_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    static AppBarMainBinding bind(View root) {
        return new AppBarMainBinding(
                (LinearLayout) root,
                (Toolbar) RequiredViews.find(root, R.id.toolbar),
                (BottomNavigationView) RequiredViews.find(root, R.id.bottom_nav));
    }
}
