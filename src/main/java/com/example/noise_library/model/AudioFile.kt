package com.example.noise_library.model

/**
 * A track as audio/list.php sends it; url is relative to the server (uploads/audio/NAME).
 */
data class AudioFile(
    val id: String,
    val title: String,
    val description: String,
    val category: String,
    val downloads: Int,
    val duration: Long,
    val url: String
)
