// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/fragment_profile.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import com.example.noise_library.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds the ten views of fragment_profile; all ten are required, so a view that is not always
 * shown must still be present in the layout and hidden, not left out.
 */
public final class FragmentProfileBinding {
    private final ScrollView rootView;

    public final TextView nameText;
    public final TextView emailText;
    public final TextView adminBadge;
    public final TextView roleText;
    /**
     * The layout ids are snake_case, activation_key_layout for activationKeyLayout, so search the
     * layout by the id used in bind, not by the field name.
     */
    public final TextInputLayout activationKeyLayout;
    public final TextInputEditText editActivationKey;
    public final Button buttonActivate;
    /**
     * textActivationKey and textActivationStatus are TextViews separate from the editable key
     * field above.
     */
    public final TextView textActivationKey;
    public final TextView textActivationStatus;
    public final Button buttonLogout;

    /**
     * Ten parameters, with four TextViews in a row and two Buttons; bind must pass them in this
     * exact order, as a swap between same-typed views would still compile.
     */
    private FragmentProfileBinding(
            ScrollView rootView,
            TextView nameText,
            TextView emailText,
            TextView adminBadge,
            TextView roleText,
            TextInputLayout activationKeyLayout,
            TextInputEditText editActivationKey,
            Button buttonActivate,
            TextView textActivationKey,
            TextView textActivationStatus,
            Button buttonLogout) {
        this.rootView = rootView;
        this.nameText = nameText;
        this.emailText = emailText;
        this.adminBadge = adminBadge;
        this.roleText = roleText;
        this.activationKeyLayout = activationKeyLayout;
        this.editActivationKey = editActivationKey;
        this.buttonActivate = buttonActivate;
        this.textActivationKey = textActivationKey;
        this.textActivationStatus = textActivationStatus;
        this.buttonLogout = buttonLogout;
    }

    /**
     * The ScrollView root, the view to hand back as the screen's content.
     */
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with attach false, then adds to parent only when attachToParent is true; a null
     * parent is fine in the false case.
     */
    public static FragmentProfileBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * A missing id throws NullPointerException naming the resource; a view of another class throws
     * ClassCastException from the cast.
     */
    private static FragmentProfileBinding bind(View root) {
        return new FragmentProfileBinding(
                (ScrollView) root,
                (TextView) RequiredViews.find(root, R.id.name_text),
                (TextView) RequiredViews.find(root, R.id.email_text),
                (TextView) RequiredViews.find(root, R.id.admin_badge),
                (TextView) RequiredViews.find(root, R.id.role_text),
                (TextInputLayout) RequiredViews.find(root, R.id.activation_key_layout),
                (TextInputEditText) RequiredViews.find(root, R.id.edit_activation_key),
                (Button) RequiredViews.find(root, R.id.button_activate),
                (TextView) RequiredViews.find(root, R.id.text_activation_key),
                (TextView) RequiredViews.find(root, R.id.text_activation_status),
                (Button) RequiredViews.find(root, R.id.button_logout));
    }
}
