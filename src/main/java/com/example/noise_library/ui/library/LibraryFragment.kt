/*
 * Loads the audio list from ApiRepository when the view is created, shows it through AudioAdapter,
 * and lets the user select rows and download them. The menu action drives a two-step flow: it
 * first turns selection mode on, then downloads the selected ids. updateMenuItems runs after each
 * selection change to keep that action's visibility in step. selectedAudioFiles is one set that
 * both this fragment and the adapter read and change, so row state, menu state and the download
 * batch all come from it. Both coroutines run in the view's lifecycle scope.
 */
package com.example.noise_library.ui.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.noise_library.R
import com.example.noise_library.databinding.FragmentLibraryBinding
import com.example.noise_library.repository.ApiRepository
import kotlinx.coroutines.launch

/**
 * Fragment for displaying library of audio files downloaded from the server.
 */

class LibraryFragment : Fragment() {

    private var _binding: FragmentLibraryBinding? = null
    /**
     * Throws if read while _binding is null, that is before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    
    private lateinit var repository: ApiRepository
    private lateinit var adapter: AudioAdapter
    private var isSelectionMode = false
    private val selectedAudioFiles = mutableSetOf<String>()
    /**
     * Kept so later selection changes can update item visibility. It stays null until onCreateMenu
     * runs, and until then updateMenuItems does nothing.
     */
    private var menu: Menu? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Menu provider установлен в onViewCreated
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLibraryBinding.inflate(inflater, container, false)
        repository = ApiRepository()
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setupRecyclerView()
        loadAudioFiles()
        
        // Setup menu provider for fragment
        requireActivity().addMenuProvider(object : MenuProvider {
            // The provider is bound to viewLifecycleOwner at RESUMED, so the menu shows only while
            // the fragment is resumed and is removed with the view. On creation the stored menu
            // gets the current visibility at once.
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.library_menu, menu)
                this@LibraryFragment.menu = menu
                updateMenuItems()
            }
            
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    R.id.action_download_selected -> {
                        // The first press turns selection mode on; once files are chosen it
                        // downloads them.
                        if (isSelectionMode) downloadSelectedFiles() else toggleSelectionMode()
                        true
                    }
                    else -> false
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }
    
    /**
     * The download action is visible outside selection mode, to enter it, and in it only while at
     * least one id is selected.
     */
    private fun updateMenuItems() {
        menu?.let { m ->
            m.findItem(R.id.action_download_selected)?.isVisible = !isSelectionMode || selectedAudioFiles.isNotEmpty()
        }
    }
    
    /**
     * This method and adapter.setSelectionMode both clear the same set on exit. The adapter then
     * rebinds every row, so checkboxes appear or disappear.
     */
    private fun toggleSelectionMode() {
        isSelectionMode = !isSelectionMode
        if (!isSelectionMode) {
            selectedAudioFiles.clear()
        }
        adapter.setSelectionMode(isSelectionMode)
        updateMenuItems()
    }
    
    private fun downloadSelectedFiles() {
        if (selectedAudioFiles.isEmpty()) {
            Toast.makeText(context, "Выберите файлы для скачивания", Toast.LENGTH_SHORT).show()
            return
        }
        
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                var downloadedCount = 0
                // Only ids still in the current list are downloaded, one after another in list
                // order. A selected id that is no longer listed is skipped and stays selected.
                adapter.currentList.filter { selectedAudioFiles.contains(it.id) }.forEach { audioFile ->
                    val result = repository.downloadAudio(audioFile, requireContext())
                    // A failing file shows its own toast, and the loop goes on with the next one.
                    result.onSuccess {
                        downloadedCount++
                    }.onFailure { error ->
                        Toast.makeText(
                            context,
                            "Ошибка при скачивании ${audioFile.title}: ${error.message}",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
                
                // Selection mode ends only if at least one file succeeded. If every file fails,
                // the mode and the selection stay as they were.
                if (downloadedCount > 0) {
                    Toast.makeText(
                        context,
                        "Скачано файлов: $downloadedCount",
                        Toast.LENGTH_SHORT,
                    ).show()
                    toggleSelectionMode()
                }
            } catch (e: Exception) {
                // An exception that is thrown, rather than returned as a failed Result, stops the
                // rest of the batch. The count of files already downloaded is then not shown.
                Toast.makeText(
                    context,
                    "Ошибка при скачивании: ${e.message}",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
    
    private fun setupRecyclerView() {
        // The fragment's own set is passed, not a copy, so changes made here are what rows show on
        // their next bind.
        adapter = AudioAdapter(
            selectedItems = selectedAudioFiles,
            onItemClick = { audioFile ->
                // Handle item click if needed
                if (isSelectionMode) {
                    toggleFileSelection(audioFile.id)
                }
            },
            onCheckboxClick = { audioId, isChecked ->
                if (isChecked) {
                    // The checkbox already shows the new state, so only the set and the menu are
                    // updated, with no rebind.
                    selectedAudioFiles.add(audioId)
                } else {
                    selectedAudioFiles.remove(audioId)
                }
                updateMenuItems()
            },
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(binding.recyclerView.context)
        binding.recyclerView.adapter = adapter
    }
    
    private fun toggleFileSelection(audioId: String) {
        if (selectedAudioFiles.contains(audioId)) {
            selectedAudioFiles.remove(audioId)
        } else {
            selectedAudioFiles.add(audioId)
        }
        // Selection is not part of any item, so every row is rebound. The checkbox gets its new
        // state while its listener is detached, so onCheckboxClick does not fire for this change.
        adapter.notifyDataSetChanged()
        updateMenuItems()
    }
    
    private fun loadAudioFiles() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The progress bar is shown before the call and hidden again in each of the three
                // outcomes below.
                binding.progressBar.visibility = View.VISIBLE
                val result = repository.getAudioFiles()
                // Leaving the screen cancels the call, which then returns as a failure after the
                // view is gone; nothing is left to show it in.
                if (_binding == null) return@launch
                
                result.onSuccess { files ->
                    adapter.submitList(files)
                    binding.progressBar.visibility = View.GONE
                    // The empty view is set only on success; a failed load leaves it as it was.
                    binding.emptyView.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
                }.onFailure { error ->
                    Toast.makeText(
                        context,
                        "Failed to load audios: ${error.message}",
                        Toast.LENGTH_SHORT,
                    ).show()
                    binding.progressBar.visibility = View.GONE
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Error: ${e.message}",
                    Toast.LENGTH_SHORT,
                ).show()
                binding.progressBar.visibility = View.GONE
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views. The selection set and isSelectionMode stay in
        // the fragment, while the adapter and repository are created again with the next view.
        _binding = null
    }
}
