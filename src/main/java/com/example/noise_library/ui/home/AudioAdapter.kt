/*
 * Shows the audio files as a list of rows, each with its own play, seek, download and select
 * controls, while one adapter-level id marks which file is the current track. Play and row clicks
 * in a view holder call back into the adapter, which records the current id and position and
 * rebinds the old and new rows. Each bind derives the row's look from that id together with the
 * player's LiveData. Selection lives in a set of file ids and is reported through a count
 * callback. A duration map is shared by every holder: the playing row writes to it and rows that
 * are not playing read from it.
 */
package com.example.noise_library.ui.home

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.noise_library.R
import com.example.noise_library.api.ApiClient
import com.example.noise_library.databinding.ItemAudioBinding
import com.example.noise_library.model.AudioFile
import com.example.noise_library.repository.ApiRepository
import com.example.noise_library.utils.AudioPlayer
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AudioAdapter(
    private val audioPlayer: AudioPlayer,
    private val lifecycleOwner: LifecycleOwner,
    private val onItemClick: (AudioFile) -> Unit,
    private val onDownloadClick: (AudioFile) -> Unit,
    private val onSelectionChanged: (Int) -> Unit
) : ListAdapter<AudioFile, AudioAdapter.AudioViewHolder>(AudioDiffCallback()) {

    /**
     * Duration in ms keyed by file id; it is filled by the playing row's duration observer and
     * read when a file's own duration is not positive.
     */
    private val cachedDurations = mutableMapOf<String, Long>()
    /**
     * Adapter position of the row that last started playback; it is only used to refresh that row
     * when another one starts.
     */
    private var currentPlayingPosition = RecyclerView.NO_POSITION
    private var currentPlayingAudioId: String? = null
    /**
     * Search text whose matches get a background span in titles and descriptions; null or blank
     * turns highlighting off.
     */
    private var highlightText: String? = null
    /**
     * Ids of the checked files; keying by id keeps a selection when rows move or are filtered out.
     */
    private val selectedFiles = mutableSetOf<String>()

    fun setHighlightText(text: String?) {
        highlightText = text
        // Every row is rebound, so the spans are rebuilt from the new text in onBindViewHolder.
        notifyDataSetChanged()
    }

    /**
     * Matching ignores case and marks every occurrence. The next search starts one character past
     * the previous match, so matches can overlap: "aa" in "aaa" is spanned at 0..2 and 1..3.
     */
    private fun highlightText(text: String): CharSequence {
        if (highlightText.isNullOrBlank()) {
            return text
        }
        val spannableString = SpannableString(text)
        val highlightColor = Color.parseColor("#332196F3")
        
        val searchText = highlightText!!.lowercase()
        val targetText = text.lowercase()
        var startIndex = targetText.indexOf(searchText)
        
        while (startIndex >= 0) {
            spannableString.setSpan(
                BackgroundColorSpan(highlightColor),
                startIndex,
                startIndex + searchText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            startIndex = targetText.indexOf(searchText, startIndex + 1)
        }
        
        return spannableString
    }

    fun getSelectedFiles(): List<AudioFile> {
        // Order follows the current list, and selected ids that are absent from it are left out
        // while staying in the set.
        return currentList.filter { it.id in selectedFiles }
    }

    fun clearSelection() {
        selectedFiles.clear()
        onSelectionChanged(0)
        // The rebind unchecks every box; the listeners are detached during bind, so no per-row
        // callbacks fire.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val binding = ItemAudioBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // The checkbox tint is set once per created holder rather than on each bind.
        val grayColor = ContextCompat.getColor(parent.context, R.color.gray_inactive)
        binding.checkboxSelect.buttonTintList = ColorStateList.valueOf(grayColor)
        return AudioViewHolder(
            binding, 
            audioPlayer, 
            lifecycleOwner, 
            onItemClick, 
            onDownloadClick, 
            cachedDurations,
            { position, audioId -> 
                val previousPosition = currentPlayingPosition
                // Tapping row 5 while row 3 is playing refreshes rows 3 and 5, so each one
                // recomputes whether it is current.
                currentPlayingPosition = position
                currentPlayingAudioId = audioId
                if (previousPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(previousPosition)
                }
                notifyItemChanged(position)
            },
            { currentPlayingAudioId }
        )
    }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        // The checkbox listener set below captures this bind's audioFile, so a recycled holder
        // toggles the id of the file it now shows.
        val audioFile = getItem(position)
        // The playing row is found by file id, so it follows the file when the list is filtered.
        val isCurrentlyPlaying = audioFile.id == currentPlayingAudioId
        
        // Подсветка текста при рендере
        val highlightedTitle = highlightText(audioFile.title)
        val highlightedDescription = highlightText(audioFile.description)
        
        holder.bind(audioFile, isCurrentlyPlaying, highlightedTitle, highlightedDescription)
        
        Log.d("AudioAdapter", "Binding position $position, file ${audioFile.id}, isChecked: ${audioFile.id in selectedFiles}")
        
        // Detach the listener of a recycled holder so it does not react to the new checked state
        holder.binding.checkboxSelect.setOnCheckedChangeListener(null)
        holder.binding.checkboxSelect.isChecked = audioFile.id in selectedFiles
        holder.binding.checkboxSelect.setOnCheckedChangeListener { _, isChecked ->
            Log.d("AudioAdapter", "Checkbox clicked: position=$position, file=${audioFile.id}, isChecked=$isChecked")
            Log.d("AudioAdapter", "Current selected files before change: ${selectedFiles.size}")
            Log.d("AudioAdapter", "Selected files before change: $selectedFiles")
            if (isChecked) {
                selectedFiles.add(audioFile.id)
            } else {
                selectedFiles.remove(audioFile.id)
            }
            Log.d("AudioAdapter", "Current selected files after change: ${selectedFiles.size}")
            Log.d("AudioAdapter", "Selected files after change: $selectedFiles")
            // Reports the total selected count, not the change.
            onSelectionChanged(selectedFiles.size)
        }
    }

    class AudioViewHolder(
        val binding: ItemAudioBinding,
        private val audioPlayer: AudioPlayer,
        private val lifecycleOwner: LifecycleOwner,
        private val onItemClick: (AudioFile) -> Unit,
        private val onDownloadClick: (AudioFile) -> Unit,
        private val cachedDurations: MutableMap<String, Long>,
        private val onPlaybackStarted: (Int, String) -> Unit,
        private val currentPlayingAudioId: () -> String?
    ) : RecyclerView.ViewHolder(binding.root) {
        private var currentAudioFile: AudioFile? = null
        /**
         * Copy of the bind-time flag; the isPlaying observer reads the bind parameter, and only
         * the progress and duration branch reads this field.
         */
        private var isCurrentlyPlaying = false
        // Removes the observers of the previous bind, so a rebound holder keeps only its own.
        private val observerRemovals = mutableListOf<() -> Unit>()

        /**
         * Observes for the lifecycle owner and records how to undo it; bind runs and clears these
         * undo steps before adding new ones.
         */
        private fun <T> LiveData<T>.observeWhileBound(observer: Observer<T>) {
            observe(lifecycleOwner, observer)
            observerRemovals += { removeObserver(observer) }
        }
        /**
         * A swipe starts a download without the confirmation dialog. The status then changes twice
         * on timers posted to the row view: once 5000 ms after the swipe and again 1000 ms later,
         * when the held state is reset. The callback reads swipeHelper, which is already assigned
         * by the time a swipe can happen.
         */
        private val swipeHelper: SwipeHelper = SwipeHelper(binding) { audioFile ->
            onDownloadClick(audioFile)
            // После скачивания обновляем статус
            swipeHelper.updateDownloadStatus("Скачивание...")
            // Через 5 секунд меняем на "Скачано!"
            binding.root.postDelayed({
                swipeHelper.updateDownloadStatus("Скачано!")
                // Через секунду скрываем и сбрасываем
                binding.root.postDelayed({
                    swipeHelper.resetHeldState()
                }, 1000)
            }, 5000)
        }
        
        /**
         * The listeners are set once per holder and read currentAudioFile when they fire, so they
         * follow whichever file was bound last.
         */
        init {
            // Настройка свайп-действий
            binding.root.setOnTouchListener { view, event ->
                currentAudioFile?.let { audioFile ->
                    swipeHelper.onTouch(view, event, audioFile)
                } ?: false
            }

            binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only drags move the player; progress set from the progress observer arrives
                    // with fromUser false, so it does not loop back into seekTo.
                    if (fromUser) {
                        audioPlayer.seekTo(progress)
                        updateCurrentTime(progress)
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            // Each bind replaces this listener with one that captures its own file.
            binding.buttonDownload.setOnClickListener {
                currentAudioFile?.let { audioFile ->
                    showDownloadConfirmationDialog(audioFile)
                }
            }

            binding.buttonPlay.setOnClickListener {
                currentAudioFile?.let { audioFile ->
                    // Pauses only this row's own track; another row's press starts its file.
                    if (audioPlayer.isPlaying.value == true && currentPlayingAudioId() == audioFile.id) {
                        audioPlayer.pause()
                    } else {
                        if (currentPlayingAudioId() == audioFile.id) {
                            audioPlayer.resume()
                        } else {
                            // The adapter records the new current id and rebinds the rows before
                            // playback starts, so observers attach to the right row.
                            onPlaybackStarted(adapterPosition, audioFile.id)
                            val audioUrl = ApiRepository.getAudioFileUrl(ApiClient.BASE_URL, audioFile.url)
                            audioPlayer.play(audioUrl)
                        }
                    }
                }
            }

            // A row tap makes the same pause, resume or play decision as the play button.
            binding.root.setOnClickListener {
                currentAudioFile?.let { audioFile ->
                    if (audioPlayer.isPlaying.value == true && currentPlayingAudioId() == audioFile.id) {
                        audioPlayer.pause()
                    } else {
                        if (currentPlayingAudioId() == audioFile.id) {
                            audioPlayer.resume()
                        } else {
                            onPlaybackStarted(adapterPosition, audioFile.id)
                            val audioUrl = ApiRepository.getAudioFileUrl(ApiClient.BASE_URL, audioFile.url)
                            audioPlayer.play(audioUrl)
                        }
                    }
                }
            }
        }

        private fun showDownloadConfirmationDialog(audioFile: AudioFile) {
            MaterialAlertDialogBuilder(binding.root.context)
                .setTitle("Подтверждение")
                .setMessage("Сохранить файл \"${audioFile.title}\"?")
                .setPositiveButton("Да") { _, _ ->
                    onDownloadClick(audioFile)
                }
                .setNegativeButton("Нет", null)
                .show()
        }

        fun bind(audioFile: AudioFile, isPlaying: Boolean, highlightedTitle: CharSequence, highlightedDescription: CharSequence) {
            currentAudioFile = audioFile
            isCurrentlyPlaying = isPlaying
            // Drops every observer from the previous bind before new ones are added.
            observerRemovals.forEach { it() }
            observerRemovals.clear()

            with(binding) {
                textTitle.text = highlightedTitle
                textDescription.text = highlightedDescription
                textCategory.text = audioFile.category
                textDownloads.text = when {
                    // The label has four forms: 0, then by the last digits as Russian plurals go
                    // (1, 21 ... but not 11; 2..4, 22 ... but not 12..14; everything else).
                    audioFile.downloads == 0 -> "Нет скачиваний"
                    // For example, 21 gives 21 % 10 == 1 and 21 % 100 == 21, which is the singular
                    // form; 111 fails the % 100 check and falls through to the last form, and 112
                    // fails the 12..14 check.
                    audioFile.downloads % 10 == 1 && audioFile.downloads % 100 != 11 -> "${audioFile.downloads} скачивание"
                    audioFile.downloads % 10 in 2..4 && audioFile.downloads % 100 !in 12..14 -> "${audioFile.downloads} скачивания"
                    else -> "${audioFile.downloads} скачиваний"
                }

                // Order of sources: the file's own positive duration, then a cached one, then 0. A
                // file with duration 0 and 95000 cached shows 1:35.
                val durationMs: Long? = when {
                    audioFile.duration > 0 -> audioFile.duration
                    cachedDurations.containsKey(audioFile.id) -> cachedDurations[audioFile.id]
                    else -> 0L
                }

                // No position is kept for a row that is not playing; its cached total is no
                // progress, so it starts from 0.
                val savedProgress = 0
                
                // This field shows the file id in grey, not a time.
                textDuration.text = "ID ${audioFile.id}"
                textDuration.setTextColor(ContextCompat.getColor(binding.root.context, R.color.gray_inactive))
                textId.visibility = View.GONE

                buttonDownload.setOnClickListener {
                    showDownloadConfirmationDialog(audioFile)
                }

                // LiveData delivers its latest value when the observer becomes active, so the row
                // takes its look at once. The bind-time isPlaying flag chooses the row's mode and
                // the observed value chooses the state within it.
                audioPlayer.isPlaying.observeWhileBound { playing ->
                    if (isPlaying) {
                        if (playing) {
                            buttonPlay.setImageResource(R.drawable.ic_pause)
                            textTitle.isSelected = true
                            textTitle.requestFocus()
                            textTitle.setBackgroundResource(R.drawable.bg_playing_title)
                            textTitle.setTextColor(ContextCompat.getColor(binding.root.context, R.color.blue_500))
                            textId.visibility = View.GONE
                            seekBar.visibility = View.VISIBLE
                            textCurrentTime.visibility = View.VISIBLE
                            textTotalTime.visibility = View.VISIBLE
                        } else {
                            // A paused current row only swaps its icon and keeps the seek bar and
                            // times shown. A stopped current row collapses the same way a row that
                            // is not current does.
                            if (audioPlayer.isPaused.value == true) {
                                buttonPlay.setImageResource(R.drawable.ic_play)
                            } else {
                                buttonPlay.setImageResource(R.drawable.ic_play)
                                textTitle.isSelected = false
                                textTitle.clearFocus()
                                textTitle.setBackgroundColor(ContextCompat.getColor(binding.root.context, R.color.light_blue_50))
                                textTitle.setTextColor(ContextCompat.getColor(binding.root.context, R.color.blue_500))
                                textId.visibility = View.VISIBLE
                                seekBar.visibility = View.GONE
                                textCurrentTime.visibility = View.GONE
                                textTotalTime.visibility = View.GONE
                            }
                        }
                    } else {
                        buttonPlay.setImageResource(R.drawable.ic_play)
                        textTitle.isSelected = false
                        textTitle.clearFocus()
                        textTitle.setBackgroundColor(ContextCompat.getColor(binding.root.context, R.color.light_blue_50))
                        textTitle.setTextColor(ContextCompat.getColor(binding.root.context, R.color.blue_500))
                        textId.visibility = View.VISIBLE
                        seekBar.visibility = View.GONE
                        textCurrentTime.visibility = View.GONE
                        textTotalTime.visibility = View.GONE
                    }
                }

                // Only the current row follows live progress and duration; every other row shows
                // 0:00 and the cached or stored total.
                if (isCurrentlyPlaying) {
                    audioPlayer.currentProgress.observeWhileBound { progress ->
                        if (!seekBar.isPressed) {
                            seekBar.progress = progress
                            updateCurrentTime(progress)
                        }
                    }
                    audioPlayer.duration.observeWhileBound { duration ->
                        val durationMs = duration.toLong()
                        seekBar.max = duration
                        textTotalTime.text = formatDuration(durationMs)
                        // The cached value lets this row keep its total time when it is later
                        // bound as a row that is not playing.
                        cachedDurations[audioFile.id] = durationMs
                    }
                } else {
                    seekBar.progress = savedProgress
                    textCurrentTime.text = formatDuration(savedProgress.toLong())
                    textTotalTime.text = formatDuration(durationMs ?: 0L)
                }
            }
        }

        private fun formatDuration(durationMs: Long): String {
            // Whole seconds are truncated, and minutes are not folded into hours: 95000 gives
            // 1:35, and 3725000 gives 62:05.
            val seconds = durationMs / 1000
            val minutes = seconds / 60
            val remainingSeconds = seconds % 60
            return String.format("%d:%02d", minutes, remainingSeconds)
        }

        private fun updateCurrentTime(progress: Int) {
            // Progress is treated as milliseconds, the same unit as the seek bar and the duration.
            binding.textCurrentTime.text = formatDuration(progress.toLong())
        }
    }

    class AudioDiffCallback : DiffUtil.ItemCallback<AudioFile>() {
        /**
         * Identity is the file id, so a changed file is animated as an update of the same row;
         * content equality uses equals on the whole object.
         */
        override fun areItemsTheSame(oldItem: AudioFile, newItem: AudioFile) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: AudioFile, newItem: AudioFile) = oldItem == newItem
    }
}
