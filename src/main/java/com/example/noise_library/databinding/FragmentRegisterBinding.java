// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/fragment_register.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import com.example.noise_library.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Holds the five views of fragment_register; unlike the login binding, it has no progress bar.
 */
public final class FragmentRegisterBinding {
    private final ScrollView rootView;

    /**
     * Four TextInputEditText fields of one type: password and confirm-password are told apart only
     * by their ids, edit_password and edit_confirm_password.
     */
    public final TextInputEditText editName;
    public final TextInputEditText editEmail;
    public final TextInputEditText editPassword;
    public final TextInputEditText editConfirmPassword;
    public final Button buttonRegister;

    /**
     * Parameter order must match the arguments in bind; since the four text fields share a type, a
     * swap would compile and bind the wrong view.
     */
    private FragmentRegisterBinding(
            ScrollView rootView,
            TextInputEditText editName,
            TextInputEditText editEmail,
            TextInputEditText editPassword,
            TextInputEditText editConfirmPassword,
            Button buttonRegister) {
        this.rootView = rootView;
        this.editName = editName;
        this.editEmail = editEmail;
        this.editPassword = editPassword;
        this.editConfirmPassword = editConfirmPassword;
        this.buttonRegister = buttonRegister;
    }

    /**
     * Returns the ScrollView that contains the form fields.
     */
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * A true attachToParent with a null parent throws NullPointerException at addView.
     */
    public static FragmentRegisterBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_register, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups throw NullPointerException with the resource name if an id is missing, before any
     * instance exists, so no half-bound object is ever returned.
     */
    private static FragmentRegisterBinding bind(View root) {
        return new FragmentRegisterBinding(
                (ScrollView) root,
                (TextInputEditText) RequiredViews.find(root, R.id.edit_name),
                (TextInputEditText) RequiredViews.find(root, R.id.edit_email),
                (TextInputEditText) RequiredViews.find(root, R.id.edit_password),
                (TextInputEditText) RequiredViews.find(root, R.id.edit_confirm_password),
                (Button) RequiredViews.find(root, R.id.button_register));
    }
}
