/*
 * Upload screen: the picker result is kept in selectedAudio. The upload button checks the file,
 * then the title, then the session user's canUpload, in that order. The view model's isLoading,
 * error and uploadState LiveData drive the progress bar, the error dialogs and the form reset
 * after success. The observers use viewLifecycleOwner, so they stop together with the view.
 */
package com.example.noise_library.ui.upload

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.example.noise_library.api.SessionManager
import com.example.noise_library.databinding.FragmentUploadBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Picks an audio file and sends it with a title and description through UploadViewModel.
 */
class UploadFragment : Fragment() {
    private var _binding: FragmentUploadBinding? = null
    private val binding get() = _binding!!
    private val viewModel: UploadViewModel by viewModels()
    private var selectedAudio: Uri? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is started. A cancelled pick gives null and keeps the earlier choice.
     */
    private val pickAudio = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedAudio = uri
            // For content URIs the last path segment can be an id rather than the file's display
            // name.
            binding.textSelectedFile.text = uri.lastPathSegment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentUploadBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.buttonSelectAudio.setOnClickListener { pickAudio.launch("audio/*") }
        binding.buttonUpload.setOnClickListener {
            val audio = selectedAudio
            val title = binding.editTitle.text.toString().trim()
            val user = SessionManager.getUser()
            when {
                audio == null -> showError("Выберите аудиофайл")
                title.isEmpty() -> showError("Введите название")
                // The limit applies only when a session user exists; with no user, the upload goes
                // ahead.
                user != null && !user.canUpload() -> showError("Загружать аудио можно не чаще одного раза в час")
                else -> viewModel.uploadAudio(audio, title, binding.editDescription.text.toString().trim())
            }
        }
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
            // Disabling the button while loading stops a second tap from starting another upload.
            binding.buttonUpload.isEnabled = !loading
        }
        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error != null) {
                showError(error)
                viewModel.clearError()
            }
        }
        viewModel.uploadState.observe(viewLifecycleOwner) { uploaded ->
            if (uploaded) {
                Toast.makeText(context, "Аудио загружено и ждёт одобрения администратора", Toast.LENGTH_LONG).show()
                // After success the form goes back to its empty state: no file, the placeholder
                // label and blank fields.
                selectedAudio = null
                binding.textSelectedFile.text = "Файл не выбран"
                binding.editTitle.text?.clear()
                binding.editDescription.text?.clear()
            }
        }
    }

    /**
     * Used for both local validation errors and view-model errors, so both look the same.
     */
    private fun showError(message: String) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Ошибка")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views; the fragment and its view model outlive them.
        _binding = null
    }
}
