// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/dialog_restrictions.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import com.example.noise_library.R;

public final class DialogRestrictionsBinding {
    private final LinearLayout rootView;

    public final Button buttonActivate;
    public final Button buttonLater;

    private DialogRestrictionsBinding(
            LinearLayout rootView,
            Button buttonActivate,
            Button buttonLater) {
        this.rootView = rootView;
        this.buttonActivate = buttonActivate;
        this.buttonLater = buttonLater;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogRestrictionsBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_restrictions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    private static DialogRestrictionsBinding bind(View root) {
        return new DialogRestrictionsBinding(
                (LinearLayout) root,
                (Button) RequiredViews.find(root, R.id.buttonActivate),
                (Button) RequiredViews.find(root, R.id.buttonLater));
    }
}
