/*
 * Wraps a response payload of any type in one data field.
 */
package com.example.noise_library.model

data class ApiResponse<T>(
    val data: T
)
