// Hand-written stand-in for the view binding that the Android build would generate for
// res/layout/item_audio.xml (this Maven build has no view-binding generator).
// Keep its fields in step with the layout's ids.
package com.example.noise_library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.example.noise_library.R;

/**
 * Binds one list row of item_audio: thirteen child views under a FrameLayout root, all required.
 */
public final class ItemAudioBinding {
    private final FrameLayout rootView;

    /**
     * A second FrameLayout found by id under the root; do not confuse it with rootView, which is
     * the row itself.
     */
    public final FrameLayout swipeBackground;
    /**
     * Ids mix styles: checkboxSelect is found by checkbox_select and textDescription by
     * text_description, while the rest match their field names.
     */
    public final CheckBox checkboxSelect;
    public final TextView textTitle;
    public final ImageButton buttonPlay;
    public final Button buttonDownload;
    public final TextView textDescription;
    public final TextView textCategory;
    public final TextView textDownloads;
    public final TextView textDuration;
    public final TextView textId;
    /**
     * seekBar, textCurrentTime and textTotalTime are plain views; this class sets no range or
     * text, so each row starts with what the layout declares.
     */
    public final SeekBar seekBar;
    public final TextView textCurrentTime;
    public final TextView textTotalTime;

    /**
     * Thirteen view parameters, eight of them TextViews; bind must pass them in this order, as a
     * swap between TextViews would compile and show data in the wrong place.
     */
    private ItemAudioBinding(
            FrameLayout rootView,
            FrameLayout swipeBackground,
            CheckBox checkboxSelect,
            TextView textTitle,
            ImageButton buttonPlay,
            Button buttonDownload,
            TextView textDescription,
            TextView textCategory,
            TextView textDownloads,
            TextView textDuration,
            TextView textId,
            SeekBar seekBar,
            TextView textCurrentTime,
            TextView textTotalTime) {
        this.rootView = rootView;
        this.swipeBackground = swipeBackground;
        this.checkboxSelect = checkboxSelect;
        this.textTitle = textTitle;
        this.buttonPlay = buttonPlay;
        this.buttonDownload = buttonDownload;
        this.textDescription = textDescription;
        this.textCategory = textCategory;
        this.textDownloads = textDownloads;
        this.textDuration = textDuration;
        this.textId = textId;
        this.seekBar = seekBar;
        this.textCurrentTime = textCurrentTime;
        this.textTotalTime = textTotalTime;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * RecyclerView adds rows itself, so a row inflated for it passes the list as parent with
     * attachToParent false; true would also add the view here.
     */
    public static ItemAudioBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_audio, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each of the thirteen lookups searches only this row's root, so rows reused in a list never
     * pick up another row's views; a missing id throws NullPointerException.
     */
    private static ItemAudioBinding bind(View root) {
        return new ItemAudioBinding(
                (FrameLayout) root,
                (FrameLayout) RequiredViews.find(root, R.id.swipeBackground),
                (CheckBox) RequiredViews.find(root, R.id.checkbox_select),
                (TextView) RequiredViews.find(root, R.id.textTitle),
                (ImageButton) RequiredViews.find(root, R.id.buttonPlay),
                (Button) RequiredViews.find(root, R.id.buttonDownload),
                (TextView) RequiredViews.find(root, R.id.text_description),
                (TextView) RequiredViews.find(root, R.id.textCategory),
                (TextView) RequiredViews.find(root, R.id.textDownloads),
                (TextView) RequiredViews.find(root, R.id.textDuration),
                (TextView) RequiredViews.find(root, R.id.textId),
                (SeekBar) RequiredViews.find(root, R.id.seekBar),
                (TextView) RequiredViews.find(root, R.id.textCurrentTime),
                (TextView) RequiredViews.find(root, R.id.textTotalTime));
    }
}
