/*
 * Holds the token and User that login and register return.
 */
package com.example.noise_library.model

data class LoginResponse(
    val token: String,
    val user: User
)
