/*
 * Holds one chat message: its chat, sender, text and numeric timestamp.
 */
package com.example.noise_library.model

data class ChatMessage(
    val id: String,
    val chatId: String,
    val senderId: String,
    val message: String,
    val timestamp: Long
)
