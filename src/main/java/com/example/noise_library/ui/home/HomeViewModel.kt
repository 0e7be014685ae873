/*
 * Loads the audio file list from ApiRepository into LiveData as a UiState, once at construction
 * and again on each refresh. loadAudioFiles sets Loading synchronously, then in viewModelScope
 * sets Success or Error from the returned Result, and a thrown exception also becomes Error.
 * Observers therefore see Loading before every outcome.
 */
package com.example.noise_library.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.noise_library.model.AudioFile
import com.example.noise_library.repository.ApiRepository
import com.example.noise_library.ui.common.UiState

import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    private val repository = ApiRepository()
    
    private val _audioFilesState = MutableLiveData<UiState<List<AudioFile>>>()
    val audioFilesState: LiveData<UiState<List<AudioFile>>> = _audioFilesState
    
    init {
        loadAudioFiles()
    }
    
    fun loadAudioFiles() {
        _audioFilesState.value = UiState.Loading
        
        viewModelScope.launch {
            try {
                val result = repository.getAudioFiles()
                // A Result holds either a value or an exception, so only one of onSuccess and
                // exceptionOrNull sets the state.
                result.onSuccess { audioFiles ->
                        _audioFilesState.value = UiState.Success(audioFiles)
                    }
                
                // Обрабатываем ошибку отдельно, если она есть
                result.exceptionOrNull()?.let { error ->
                    _audioFilesState.value = UiState.Error(error.message ?: "Неизвестная ошибка")
                }
            } catch (e: Exception) {
                // A null message falls back to the same generic text used for a failed Result.
                _audioFilesState.value = UiState.Error(e.message ?: "Неизвестная ошибка")
            }
        }
    }
    
    fun refreshAudioFiles() {
        loadAudioFiles()
    }
}
