/*
 * Streams audio from a URL through one MediaPlayer at a time and publishes playing, paused,
 * progress and duration as LiveData. play() releases any current player and starts the new one
 * once asynchronous preparation finishes. pause() saves the position and stops the progress poll
 * and preview timer. resume() restarts the same player, or rebuilds one from the saved URL and
 * position if start() throws IllegalStateException. While the user is not activated, each start
 * arms a 15-second timer that pauses playback and calls the activation callback.
 */
package com.example.noise_library.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class AudioPlayer(private val context: Context) {
    
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Bound to the main looper, so the progress poll and preview timer run on the main thread;
     * removeCallbacks on it is how both are stopped.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var progressUpdateRunnable: Runnable? = null
    private var previewTimerRunnable: Runnable? = null
    private var currentUrl: String? = null
    /**
     * Milliseconds saved by pause() while playing; resume() seeks here only when it has to rebuild
     * the player.
     */
    private var currentPosition: Int = 0
    private var isUserActivated: Boolean = false  // 是否已激活
    private var onActivationRequired: (() -> Unit)? = null  // 需要激活时的回调
    
    private val _isPlaying = MutableLiveData<Boolean>()
    val isPlaying: LiveData<Boolean> = _isPlaying
    
    private val _isPaused = MutableLiveData<Boolean>()
    val isPaused: LiveData<Boolean> = _isPaused
    
    private val _currentProgress = MutableLiveData<Int>()
    val currentProgress: LiveData<Int> = _currentProgress
    
    private val _duration = MutableLiveData<Int>()
    val duration: LiveData<Int> = _duration
    
    private var isPausedState = false
    
    fun setUserActivated(activated: Boolean) {
        isUserActivated = activated
    }
    
    fun setOnActivationRequired(listener: () -> Unit) {
        onActivationRequired = listener
    }
    
    fun play(url: String) {
        currentUrl = url
        isPausedState = false
        _isPaused.value = false
        // Nothing plays while the new source prepares, so a press meanwhile is not taken as pause.
        _isPlaying.value = false
        
        // The previous player is released before the new one is assigned, so it is not left
        // holding its resources.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            
            setDataSource(url)
            // prepareAsync() returns at once, so a slow stream does not block the main thread;
            // playback starts in the listener once the source is ready.
            setOnPreparedListener {
                start()

                // Read once prepared, in milliseconds.
                _duration.value = this.duration
                _isPlaying.value = true
                startProgressUpdate()

                // 如果用户未激活，启动预览时长计时器
                if (!isUserActivated) {
                    startPreviewTimer()
                }
            }
            prepareAsync()
            
            // Completion clears both flags, so neither playing nor paused is shown; the progress
            // poll stops by itself because the player no longer reports playing.
            setOnCompletionListener {
                _isPlaying.value = false
                _isPaused.value = false
            }
        }
    }
    private fun startPreviewTimer() {
        // Any pending timer is cancelled first, so repeated starts do not stack and the count
        // restarts from this start.
        stopPreviewTimer()
        previewTimerRunnable = Runnable {
            // Checked again when the timer fires, since activation may have been granted during
            // the preview.
            if (!isUserActivated) {
                pause()
                onActivationRequired?.invoke()
            }
        }
        // The 15000 ms is counted from each start or resume, not across the track: pausing cancels
        // it and resuming arms a fresh one, so a user who pauses after 10 s gets another 15 s.
        handler.postDelayed(previewTimerRunnable!!, 15000)  // 15秒预览时间
    }

    private fun stopPreviewTimer() {
        previewTimerRunnable?.let { handler.removeCallbacks(it) }
    }
    
    fun pause() {
        _isPlaying.value = false
        isPausedState = true
        _isPaused.value = true
        mediaPlayer?.apply {
            // The position is read only while playing; pausing a player that is already paused
            // keeps the position saved earlier.
            if (isPlaying) {
                this@AudioPlayer.currentPosition = this.currentPosition
            }
            pause()
        }
        stopProgressUpdate()
        stopPreviewTimer()
    }

    fun resume() {
        mediaPlayer?.let { player ->
            if (currentUrl == null) return
            
            try {
                player.start()
                _isPlaying.value = true
                isPausedState = false
                _isPaused.value = false
                startProgressUpdate()
                if (!isUserActivated) {
                    startPreviewTimer()
                }
            } catch (e: IllegalStateException) {
                mediaPlayer?.release()
                mediaPlayer = MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                    
                    setDataSource(currentUrl)
                    // Prepared off the main thread as in play(); playback resumes in the listener.
                    setOnPreparedListener {
                        // 从暂停时保存的位置继续播放
                        seekTo(this@AudioPlayer.currentPosition)
                        start()
                        _isPlaying.value = true
                        isPausedState = false
                        _isPaused.value = false
                        startProgressUpdate()
                        if (!isUserActivated) {
                            startPreviewTimer()
                        }
                    }
                    prepareAsync()
                    
                    setOnCompletionListener {
                        _isPlaying.value = false
                        _isPaused.value = false
                    }
                }
            }
        }
    }
    fun seekTo(progress: Int) {
        // Progress is published at once, so an observer does not wait for the next 100 ms poll;
        // the value is in milliseconds, as MediaPlayer.seekTo takes.
        mediaPlayer?.seekTo(progress)
        _currentProgress.value = progress
    }
    
    private fun startProgressUpdate() {
        progressUpdateRunnable = object : Runnable {
            override fun run() {
                mediaPlayer?.let {
                    // Reposts itself every 100 ms only while playing, so it ends on its own at
                    // pause or completion; a 3 s stretch of playback gives about 30 updates.
                    if (it.isPlaying) {
                        _currentProgress.value = it.currentPosition
                        handler.postDelayed(this, 100)
                    }
                }
            }
        }
        handler.post(progressUpdateRunnable!!)
    }
    
    private fun stopProgressUpdate() {
        progressUpdateRunnable?.let { handler.removeCallbacks(it) }
    }
    
    /**
     * Stops and frees the player and returns every published value to idle: not playing, not
     * paused, progress and duration 0.
     */
    private fun releaseMediaPlayer() {
        mediaPlayer?.apply {
            if (isPlaying) {
                stop()
            }
            release()
        }
        mediaPlayer = null
        // With the URL and player cleared, resume() does nothing until play() is called again.
        currentUrl = null
        stopProgressUpdate()
        stopPreviewTimer()
        _isPlaying.value = false
        _isPaused.value = false
        isPausedState = false
        _currentProgress.value = 0
        _duration.value = 0
    }
    
    fun release() {
        releaseMediaPlayer()
    }
}
