// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/fragment_upload.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.example.noise_library.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Binds the six views of fragment_upload inside a ScrollView root.
 */
public final class FragmentUploadBinding {
    private final ScrollView rootView;

    public final Button buttonSelectAudio;
    /**
     * textSelectedFile is a plain TextView; nothing here sets its text, so it shows the layout's
     * text until a caller changes it.
     */
    public final TextView textSelectedFile;
    public final TextInputEditText editTitle;
    public final TextInputEditText editDescription;
    public final Button buttonUpload;
    /**
     * progressBar is bound, but this class never shows or hides it; its starting visibility comes
     * from the layout.
     */
    public final ProgressBar progressBar;

    /**
     * Private, so the only path to an instance is inflate or bind, which find every view first.
     */
    private FragmentUploadBinding(
            ScrollView rootView,
            Button buttonSelectAudio,
            TextView textSelectedFile,
            TextInputEditText editTitle,
            TextInputEditText editDescription,
            Button buttonUpload,
            ProgressBar progressBar) {
        this.rootView = rootView;
        this.buttonSelectAudio = buttonSelectAudio;
        this.textSelectedFile = textSelectedFile;
        this.editTitle = editTitle;
        this.editDescription = editDescription;
        this.buttonUpload = buttonUpload;
        this.progressBar = progressBar;
    }

    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Returns the binding for the inflated root even when attachToParent is true, unlike
     * LayoutInflater.inflate with attach true, which returns the parent.
     */
    public static FragmentUploadBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_upload, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Two Buttons and two TextInputEditTexts are passed in constructor order; swapping same-typed
     * arguments would compile and wire the wrong view.
     */
    private static FragmentUploadBinding bind(View root) {
        return new FragmentUploadBinding(
                (ScrollView) root,
                (Button) RequiredViews.find(root, R.id.buttonSelectAudio),
                (TextView) RequiredViews.find(root, R.id.textSelectedFile),
                (TextInputEditText) RequiredViews.find(root, R.id.editTitle),
                (TextInputEditText) RequiredViews.find(root, R.id.editDescription),
                (Button) RequiredViews.find(root, R.id.buttonUpload),
                (ProgressBar) RequiredViews.find(root, R.id.progressBar));
    }
}
