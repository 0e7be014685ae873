// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/fragment_library.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.example.noise_library.R;

/**
 * Same shape as the home binding, but for fragment_library: a RecyclerView, a TextView and a
 * ProgressBar under a FrameLayout.
 */
public final class FragmentLibraryBinding {
    private final FrameLayout rootView;

    public final RecyclerView recyclerView;
    public final TextView emptyView;
    public final ProgressBar progressBar;

    /**
     * Only bind calls this, so every field is non-null once an instance exists.
     */
    private FragmentLibraryBinding(
            FrameLayout rootView,
            RecyclerView recyclerView,
            TextView emptyView,
            ProgressBar progressBar) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        this.progressBar = progressBar;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * The root is inflated with attach set to false so that parent can lend its layout parameters
     * without the view being added twice; addView below does the adding when asked.
     */
    public static FragmentLibraryBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_library, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The cast of root to FrameLayout fails with ClassCastException if the top element of
     * fragment_library changes type.
     */
    private static FragmentLibraryBinding bind(View root) {
        return new FragmentLibraryBinding(
                (FrameLayout) root,
                (RecyclerView) RequiredViews.find(root, R.id.recyclerView),
                (TextView) RequiredViews.find(root, R.id.emptyView),
                (ProgressBar) RequiredViews.find(root, R.id.progressBar));
    }
}
