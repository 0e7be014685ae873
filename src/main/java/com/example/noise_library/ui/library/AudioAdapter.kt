/*
 * Binds a list of audio files to rows showing title, description, category and a minutes:seconds
 * duration, with a download button in normal mode and a checkbox in selection mode. Items arrive
 * through ListAdapter's submitList and are diffed by id. The mode flag and the shared id set are
 * read only at bind time, so a change to either needs a full rebind. Row taps and checkbox changes
 * go out through the two callbacks; the adapter itself only clears the set, when selection mode
 * ends.
 */
package com.example.noise_library.ui.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.noise_library.databinding.ItemAudioBinding
import com.example.noise_library.model.AudioFile

/**
 * Rows are matched by id and compared by AudioFile equality. Selection state is kept outside the
 * item list, so changing it never goes through DiffUtil. selectedItems is the fragment's own set,
 * so rows show what the fragment has selected.
 */
class AudioAdapter(
    private val selectedItems: MutableSet<String>,
    private val onItemClick: (AudioFile) -> Unit,
    private val onCheckboxClick: (String, Boolean) -> Unit,
) : ListAdapter<AudioFile, AudioAdapter.AudioViewHolder>(object : DiffUtil.ItemCallback<AudioFile>() {
    override fun areItemsTheSame(oldItem: AudioFile, newItem: AudioFile): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: AudioFile, newItem: AudioFile): Boolean {
        return oldItem == newItem
    }
}) {

    // Starts false, so the first bind shows download buttons and hides checkboxes.
    private var selectionMode = false

    // Turning the mode off must also uncheck every row, so the set is cleared here. The full
    // notify is needed because neither the flag nor the set is part of any item, so DiffUtil would
    // see no change.
    fun setSelectionMode(enabled: Boolean) {
        selectionMode = enabled
        if (!enabled) selectedItems.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val binding = ItemAudioBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        )
        return AudioViewHolder(
            binding = binding,
            onItemClick = onItemClick,
            onCheckboxClick = onCheckboxClick,
        )
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        val item = getItem(position)
        // isSelected is looked up by id on each bind, so a recycled holder shows the selection of
        // its new item.
        holder.bind(
            audio = item,
            selectionMode = selectionMode,
            isSelected = selectedItems.contains(item.id),
        )
    }

    class AudioViewHolder(
        private val binding: ItemAudioBinding,
        private val onItemClick: (AudioFile) -> Unit,
        private val onCheckboxClick: (String, Boolean) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Integer division truncates: 125999 ms gives 125 s, so 2 minutes and 5 seconds, shown as
         * "2:05". Minutes are not wrapped at 60, so 3725000 ms shows "62:05".
         */
        private fun formatDuration(durationMs: Long): String {
            val seconds = durationMs / 1000
            val minutes = seconds / 60
            val remainingSeconds = seconds % 60
            return String.format("%d:%02d", minutes, remainingSeconds)
        }

        fun bind(audio: AudioFile, selectionMode: Boolean, isSelected: Boolean) {
            binding.textTitle.text = audio.title
            binding.textDescription.text = audio.description
            binding.textCategory.text = audio.category
            binding.textDuration.text = formatDuration(audio.duration)

            binding.buttonDownload.visibility =
                if (selectionMode) View.GONE else View.VISIBLE
            binding.checkboxSelect.visibility =
                if (selectionMode) View.VISIBLE else View.GONE
            // The previous item's listener is detached first, so restoring the state does not
            // report it for that item.
            binding.checkboxSelect.setOnCheckedChangeListener(null)
            binding.checkboxSelect.isChecked = isSelected

            binding.root.setOnClickListener {
                onItemClick(audio)
            }

            // Attached only after isChecked is restored, so it reports changes for the item bound
            // now.
            binding.checkboxSelect.setOnCheckedChangeListener { _, isChecked ->
                onCheckboxClick(audio.id, isChecked)
            }
        }
    }
}
