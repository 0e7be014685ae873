/*
 * Carries a PIN code under the JSON key pin_code.
 */
package com.example.noise_library.api

data class PinCodeRequest(
    val pin_code: String
)
