// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/fragment_login.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import com.example.noise_library.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Gives typed access to the six views of fragment_login, inside a ScrollView root.
 */
public final class FragmentLoginBinding {
    private final ScrollView rootView;

    /**
     * Material text fields; the casts in bind require the layout to declare these ids as
     * TextInputEditText or a subclass.
     */
    public final TextInputEditText editEmail;
    public final TextInputEditText editPassword;
    public final CheckBox checkboxRemember;
    public final Button buttonLogin;
    public final Button buttonRegister;
    public final ProgressBar progressBar;

    /**
     * editEmail and editPassword share a type, as do buttonLogin and buttonRegister, so swapping
     * them in bind would compile and silently wire the wrong view.
     */
    private FragmentLoginBinding(
            ScrollView rootView,
            TextInputEditText editEmail,
            TextInputEditText editPassword,
            CheckBox checkboxRemember,
            Button buttonLogin,
            Button buttonRegister,
            ProgressBar progressBar) {
        this.rootView = rootView;
        this.editEmail = editEmail;
        this.editPassword = editPassword;
        this.checkboxRemember = checkboxRemember;
        this.buttonLogin = buttonLogin;
        this.buttonRegister = buttonRegister;
        this.progressBar = progressBar;
    }

    /**
     * Returns the ScrollView, so the whole form is one scrolling view.
     */
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * When attachToParent is true, parent must not be null, since addView is called on it.
     */
    public static FragmentLoginBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each id is looked up under root only; a missing one throws NullPointerException with its
     * resource name.
     */
    private static FragmentLoginBinding bind(View root) {
        return new FragmentLoginBinding(
                (ScrollView) root,
                (TextInputEditText) RequiredViews.find(root, R.id.editEmail),
                (TextInputEditText) RequiredViews.find(root, R.id.editPassword),
                (CheckBox) RequiredViews.find(root, R.id.checkboxRemember),
                (Button) RequiredViews.find(root, R.id.buttonLogin),
                (Button) RequiredViews.find(root, R.id.buttonRegister),
                (ProgressBar) RequiredViews.find(root, R.id.progressBar));
    }
}
