package com.example.noise_library.ui.home

import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import com.example.noise_library.R
import com.example.noise_library.api.SessionManager
import com.example.noise_library.databinding.ItemAudioBinding
import com.example.noise_library.model.AudioFile

import kotlin.math.abs

class SwipeHelper(
    private val binding: ItemAudioBinding,
    private val onDownload: (AudioFile) -> Unit
) {
    private var dX = 0f
    private var initialX = 0f
    private var isSwiping = false
    private var isHeld = false
    private var heldOffset = 0f
    private var isDownloading = false
    private val swipeThreshold = 150f // Swipe distance threshold
    private var currentAudioFile: AudioFile? = null
    private var downloadStatusText: TextView? = null
    private var downloadDialog: DownloadConfirmationDialog? = null

    init {
        // Find the download status text view
        downloadStatusText = binding.swipeBackground.findViewById(R.id.textDownloadStatus)
    }

    /**
     * Returns true only once a swipe has started or the row is held. Otherwise it returns false,
     * so taps and small moves reach other handlers.
     */
    fun onTouch(view: View, event: MotionEvent, audioFile: AudioFile): Boolean {
        currentAudioFile = audioFile // Store the current audio file
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The original anchor is kept while a swipe or hold is in progress, so the row
                // still snaps back to where it began.
                if (!isSwiping && !isHeld) {
                    initialX = event.rawX
                    dX = view.x
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (isHeld) {
                    // Если элемент удержан, движение игнорируется
                    return true
                }
                
                // If we're already in swipe mode, continue with it
                if (isSwiping || abs(event.rawX - initialX) > 20) {
                    // Mark that we're now definitely in swipe mode
                    isSwiping = true
                    
                    // If swipe mode is active, handle it
                    val newX = event.rawX - initialX
                    
                    // Allow swiping to the left up to double the threshold
                    if (newX <= 0 && newX >= -swipeThreshold * 2) {
                        // Apply resistance for larger swipe distance
                        val resistanceFactor = 0.8f
                        
                        // For a 100 px drag left, the row moves 80 px and the background alpha
                        // becomes 100/150 ≈ 0.67. Right drags and drags past 300 px leave the row
                        // where it was.
                        view.x = dX + resistanceFactor * newX
                        // Calculate alpha (from 0 to 1) as we swipe
                        val alpha = (-newX / swipeThreshold).coerceIn(0f, 1f)
                        binding.swipeBackground.alpha = alpha
                    }
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isHeld) {
                    // Если элемент удержан, никаких действий не требуется
                    return true
                }
                
                // Only handle ACTION_UP if we were previously in swipe mode
                if (isSwiping) {
                    // This is positive for a leftward release. It is measured from raw finger
                    // travel, not the damped view offset.
                    val swipeDistance = -(event.rawX - initialX)
                    if (swipeDistance >= swipeThreshold && !isDownloading) {
                        // Отмечаем, что элемент удержан
                        isHeld = true
                        // The row is pinned exactly 150 px left of its start, without the 0.8
                        // damping used while dragging.
                        heldOffset = -swipeThreshold // Фиксируем позицию перед диалоговым окном
                        view.x = dX + heldOffset
                        binding.swipeBackground.alpha = 0.5f // Полупрозрачная фоновая подсветка
                        
                        // Check if user is activated
                        if (SessionManager.isUserActivated()) {
                            // Show download confirmation dialog
                            downloadStatusText?.text = "Скачать?"
                            // After Yes, the row stays held until resetHeldState is called. No or
                            // a cancel resets it at once.
                            currentAudioFile?.let { audioFile ->
                                downloadDialog = DownloadConfirmationDialog(
                                    context = view.context,
                                    audioFile = audioFile,
                                    onConfirm = { file ->
                                        isDownloading = true
                                        downloadStatusText?.text = "Скачивание..."
                                        onDownload(file)
                                    },
                                    onCancel = {
                                        resetHeldState()
                                    }
                                )
                                downloadDialog?.show()
                            }
                        } else {
                            // Show activation required message
                            downloadStatusText?.text = "Требуется активация"
                            // Reset after showing message
                            view.postDelayed({
                                // Unactivated users see the message for one second, then the row
                                // returns.
                                resetHeldState()
                            }, 1000) // Show message for 1 second
                        }
                    } else {
                        // Вернуть в исходное положение
                        view.animate()
                            .x(dX)
                            .setDuration(150)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .withEndAction {
                                binding.swipeBackground.alpha = 0f
                                isDownloading = false
                                isSwiping = false
                            }
                            .start()
                    }
                    return true
                }
            }
        }
        return false
    }
    
    /**
     * This clears the hold and the download flag right away. The swipe flag and the background are
     * cleared only when the return animation ends.
     */
    fun resetHeldState() {
        isHeld = false
        isDownloading = false
        // Dismissing does not fire the dialog's cancel listener, so calling this from onCancel
        // does not loop.
        downloadDialog?.dismiss()
        // Вернуть в исходное положение
        binding.root.animate()
            .x(dX)
            .setDuration(150)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                binding.swipeBackground.alpha = 0f
                isSwiping = false
            }
            .start()
    }

    fun updateDownloadStatus(status: String) {
        // Only update status if user is activated
        if (SessionManager.isUserActivated()) {
            // Unactivated users keep seeing the activation message.
            downloadStatusText?.text = status
        }
    }
}
