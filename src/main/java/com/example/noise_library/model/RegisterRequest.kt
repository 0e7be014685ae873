/*
 * Groups four required, non-null strings: name, email, password and device_id.
 */
package com.example.noise_library.model

data class RegisterRequest(
    val name: String,
    val email: String,
    val password: String,
    val device_id: String
)
