// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/activity_main.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import androidx.drawerlayout.widget.DrawerLayout;
import com.example.noise_library.R;
import com.google.android.material.navigation.NavigationView;

public final class ActivityMainBinding {
    private final DrawerLayout rootView;

    public final DrawerLayout drawerLayout;
    public final AppBarMainBinding appBarMain;
    public final NavigationView navView;

    private ActivityMainBinding(
            DrawerLayout rootView,
            DrawerLayout drawerLayout,
            AppBarMainBinding appBarMain,
            NavigationView navView) {
        this.rootView = rootView;
        this.drawerLayout = drawerLayout;
        this.appBarMain = appBarMain;
        this.navView = navView;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(R.layout.activity_main, null, false));
    }

    private static ActivityMainBinding bind(View root) {
        return new ActivityMainBinding(
                (DrawerLayout) root,
                (DrawerLayout) root,
                AppBarMainBinding.bind(RequiredViews.find(root, R.id.app_bar_main)),
                (NavigationView) RequiredViews.find(root, R.id.nav_view));
    }
}
