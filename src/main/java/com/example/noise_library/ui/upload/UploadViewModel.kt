/*
 * Runs an audio upload through ApiRepository on viewModelScope and reports it to observers through
 * three LiveData values: loading, the latest error message, and whether the upload succeeded. On
 * success the session user is replaced by a copy carrying the upload time; on a failed Result or a
 * thrown exception the message is published and the upload state set to false.
 */
package com.example.noise_library.ui.upload

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.noise_library.api.SessionManager
import com.example.noise_library.repository.ApiRepository
import kotlinx.coroutines.launch

class UploadViewModel : ViewModel() {
    private val repository = ApiRepository()
    
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error
    
    private val _uploadState = MutableLiveData<Boolean>()
    val uploadState: LiveData<Boolean> = _uploadState
    
    fun uploadAudio(audioUri: Uri, title: String, description: String) {
        // Loading is set and the old error cleared before the coroutine starts, so observers see
        // the reset before any result.
        _isLoading.value = true
        _error.value = null
        
        viewModelScope.launch {
            try {
                val result = repository.uploadAudio(audioUri, title, description)
                if (result.isSuccess) {
                    _uploadState.value = true
                    // 记录用户最后上传时间
                    val user = SessionManager.getUser()
                    if (user != null) {
                        SessionManager.updateUser(user.copy(
                            lastUploadTimestamp = System.currentTimeMillis()
                        ))
                    }
                }
                result.onFailure { error ->
                    _error.value = error.message
                    _uploadState.value = false
                }
            } catch (e: Exception) {
                _error.value = e.message
                _uploadState.value = false
            } finally {
                // Runs after success, failure and exception alike, so the loading flag always ends
                // false.
                _isLoading.value = false
            }
        }
    }
    
    fun clearError() {
        _error.value = null
    }
}
