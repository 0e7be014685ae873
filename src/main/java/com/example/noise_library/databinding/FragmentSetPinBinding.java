// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/fragment_set_pin.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.example.noise_library.R;

/**
 * Binds fragment_set_pin: two text lines, four dot views, and delete and close buttons, eight
 * lookups in all.
 */
public final class FragmentSetPinBinding {
    private final LinearLayout rootView;

    /**
     * titleText, pinDot1 to pinDot4, buttonDelete and buttonClose use the same ids as the
     * enter-PIN layout; each binding searches only its own root, so they do not clash.
     */
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView pinDot1;
    public final TextView pinDot2;
    public final TextView pinDot3;
    public final TextView pinDot4;
    public final Button buttonDelete;
    public final Button buttonClose;

    /**
     * Compared with the enter-PIN binding, this adds subtitleText and has no progress bar, so code
     * shared between the two screens cannot rely on either.
     */
    private FragmentSetPinBinding(
            LinearLayout rootView,
            TextView titleText,
            TextView subtitleText,
            TextView pinDot1,
            TextView pinDot2,
            TextView pinDot3,
            TextView pinDot4,
            Button buttonDelete,
            Button buttonClose) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.pinDot1 = pinDot1;
        this.pinDot2 = pinDot2;
        this.pinDot3 = pinDot3;
        this.pinDot4 = pinDot4;
        this.buttonDelete = buttonDelete;
        this.buttonClose = buttonClose;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * parent gives the root its layout parameters; attaching is left to addView, so the returned
     * binding wraps the layout's top view either way.
     */
    public static FragmentSetPinBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_set_pin, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Fails at once with NullPointerException or ClassCastException if the layout lacks an id or
     * changes a view's class.
     */
    private static FragmentSetPinBinding bind(View root) {
        return new FragmentSetPinBinding(
                (LinearLayout) root,
                (TextView) RequiredViews.find(root, R.id.titleText),
                (TextView) RequiredViews.find(root, R.id.subtitleText),
                (TextView) RequiredViews.find(root, R.id.pinDot1),
                (TextView) RequiredViews.find(root, R.id.pinDot2),
                (TextView) RequiredViews.find(root, R.id.pinDot3),
                (TextView) RequiredViews.find(root, R.id.pinDot4),
                (Button) RequiredViews.find(root, R.id.buttonDelete),
                (Button) RequiredViews.find(root, R.id.buttonClose));
    }
}
