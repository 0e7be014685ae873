/*
 * Shows the audio files loaded through ApiRepository, plays them with an AudioPlayer, and saves
 * chosen files into the public Downloads folder. onCreateView creates the binding, repository,
 * player and restriction manager. onViewCreated then builds the adapter, starts the list load and,
 * for users who are not activated, schedules the activation dialog. Every download goes through
 * downloadAudio, which checks activation or the RestrictionManager quota, asks for write
 * permission on older Android versions, streams the file on the IO dispatcher and counts it
 * against the quota. The adapter's selection count drives the bottom navigation's save item, and
 * searchAudio filters the last loaded list held in originalList.
 */
package com.example.noise_library.ui.home

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.noise_library.R
import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.SessionManager
import com.example.noise_library.databinding.FragmentHomeBinding
import com.example.noise_library.model.AudioFile
import com.example.noise_library.repository.ApiRepository
import com.example.noise_library.ui.dialogs.RestrictionsDialog
import com.example.noise_library.utils.AudioPlayer
import com.example.noise_library.utils.RestrictionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {
    /**
     * The binding exists only between onCreateView and onDestroyView, and the binding getter
     * throws outside that window, so code that may run after the view is gone checks _binding for
     * null instead.
     */
    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!
    private lateinit var repository: ApiRepository
    private lateinit var audioPlayer: AudioPlayer
    private lateinit var audioAdapter: AudioAdapter
    /**
     * The unfiltered result of the last successful load, which searchAudio filters, so clearing
     * the query brings back every file rather than only the current filtered list.
     */
    private var originalList: List<AudioFile> = emptyList()
    /**
     * Files asked for while the WRITE_EXTERNAL_STORAGE request is still unanswered; the launcher
     * callback replays them once permission is granted.
     */
    private val pendingDownloads = mutableListOf<AudioFile>()
    /**
     * Set in onCreateView from the shared RestrictionManager instance, which holds the download
     * count and limit used for users who are not activated.
     */
    lateinit var restrictionManager: RestrictionManager

    /**
     * Registered as a field initializer, so registration happens while the fragment is being
     * constructed, before it is created, which the Activity Result API requires.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Each queued file goes back through downloadAudio, which now passes the permission
            // check and repeats the quota check for that file.
            pendingDownloads.forEach { audioFile ->
                downloadAudio(audioFile)
            }
            // Clearing only after the replay keeps files from being downloaded twice on a later
            // grant.
            pendingDownloads.clear()
        } else {
            // On denial the queue is left as it is, so these files are also downloaded if a later
            // request is granted.
            Toast.makeText(context, "Необходимо разрешение для сохранения файла", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        repository = ApiRepository()
        // A new player is made for each view and released in onDestroyView, so no player outlives
        // the view it drives.
        audioPlayer = AudioPlayer(requireContext())
        restrictionManager = RestrictionManager.getInstance(requireContext())
        
        // Добавляем коллбэк для проверки активации
        audioPlayer.setOnActivationRequired {
            // Runs when the player reports that playback needs an activated account, and shows the
            // same dialog that limited downloads show.
            showActivationDialog()
        }

        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Настройка RecyclerView
        setupRecyclerView()

        // Загрузка аудио файлов
        loadAudioFiles()

        // Показываем диалог со стандартными ограничениями только если пользователь еще не активен
        if (!SessionManager.isUserActivated()) {
            // The dialog appears 5000 ms after the view is created; the state check skips it if
            // the fragment was removed or detached during that wait.
            view.postDelayed({
                if (isAdded && !isDetached && !isRemoving) {
                    showActivationDialog()
                }
            }, 5000)
        }

        // The player learns the activation state only here and through setUserActivated; it does
        // not read SessionManager itself.
        audioPlayer.setUserActivated(SessionManager.isUserActivated())

        // Наблюдение за состоянием воспроизведения
        audioPlayer.isPlaying.observe(viewLifecycleOwner) { isPlaying ->
            audioAdapter.notifyDataSetChanged()
        }

        // Наблюдение за прогрессом
        audioPlayer.currentProgress.observe(viewLifecycleOwner) { progress ->
        }
    }

    /**
     * Must run before loadAudioFiles and the observers, because they use the lateinit audioAdapter
     * and would throw if it were not yet set.
     */
    private fun setupRecyclerView() {
        audioAdapter = AudioAdapter(
            audioPlayer = audioPlayer,
            lifecycleOwner = viewLifecycleOwner,
            onItemClick = { file ->
                // Действие при клике на аудио
            },
            onDownloadClick = { file ->
                if (SessionManager.isUserActivated()) {
                    // Activated users skip the quota check here, and downloadAudio also lets them
                    // through.
                    downloadAudio(file)
                } else {
                    // Not activated: a download is started only while canDownload allows it,
                    // otherwise the activation dialog is shown instead.
                    if (restrictionManager.canDownload()) {
                        downloadAudio(file)
                    } else {
                        showActivationDialog()
                    }
                }
            },
            onSelectionChanged = { selectedCount ->
                Log.d("HomeFragment", "Selection changed callback, count: $selectedCount")
                updateSaveButtonState(selectedCount)
            }
        )

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = audioAdapter
            // Declares that item changes never change the RecyclerView's own size, which lets it
            // skip a full relayout when items change.
            setHasFixedSize(true)
            // Keeps up to 20 off-screen item views ready, so they can be reused without rebinding
            // when scrolling back.
            setItemViewCacheSize(20)
        }
    }

    /**
     * Called from the adapter's selection callback and from onResume; the isAdded guard stops it
     * from touching the activity or calling requireContext once the fragment is detached.
     */
    private fun updateSaveButtonState(selectedCount: Int) {
        if (!isAdded) return

        Log.d("HomeFragment", "Updating save button state, selectedCount: $selectedCount")

        activity?.let { activity ->
            val bottomNav = activity.findViewById<BottomNavigationView>(R.id.bottom_nav)
            // The save item lives in the activity's bottom navigation, so if the activity has no
            // such view nothing changes.
            bottomNav?.let { navigation ->
                val menuItem = navigation.menu.findItem(R.id.navigation_save)
                
                // Находим view для пункта меню сохранения
                val menuItemView = navigation.findViewById<View>(R.id.navigation_save)
                
                // For example, a selectedCount of 3 enables the item, titles it "Сохранить (3)"
                // and paints it black at full opacity, while 0 disables it and paints it gray at
                // 0.6 opacity.
                if (selectedCount > 0) {
                    Log.d("HomeFragment", "Enabling save button")
                    menuItem.isEnabled = true
                    menuItem.title = "Сохранить ($selectedCount)"
                    
                    // Устанавливаем черный цвет для активного состояния
                    val activeColor = ContextCompat.getColor(requireContext(), R.color.black)
                    
                    // Обновляем иконку
                    menuItem.icon?.let { icon ->
                        icon.mutate()
                        // mutate() runs first so that the tint does not spread to other drawables
                        // that share this icon's state.
                        icon.setTint(activeColor)
                    }
                    
                    // Обновляем текст и состояние без анимации сразу же
                    menuItemView?.let { view ->
                        view.findViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_large_label_view)?.apply {
                            setTextColor(activeColor)
                            alpha = 1f
                        }
                        view.findViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_small_label_view)?.apply {
                            setTextColor(activeColor)
                            alpha = 1f
                        }
                        view.findViewById<ImageView>(com.google.android.material.R.id.navigation_bar_item_icon_view)?.apply {
                            setColorFilter(activeColor)
                            alpha = 1f
                        }
                    }
                } else {
                    menuItem.isEnabled = false
                    menuItem.title = "Сохранить"
                    
                    // Устанавливаем серый цвет для неактивного состояния
                    val inactiveColor = ContextCompat.getColor(requireContext(), R.color.gray_inactive)
                    
                    // Обновляем иконку
                    menuItem.icon?.let { icon ->
                        icon.mutate()
                        icon.setTint(inactiveColor)
                    }
                    
                    // Обновляем текст и состояние без анимации сразу же
                    menuItemView?.let { view ->
                        view.findViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_large_label_view)?.apply {
                            setTextColor(inactiveColor)
                            alpha = 0.6f
                        }
                        view.findViewById<TextView>(com.google.android.material.R.id.navigation_bar_item_small_label_view)?.apply {
                            setTextColor(inactiveColor)
                            alpha = 0.6f
                        }
                        view.findViewById<ImageView>(com.google.android.material.R.id.navigation_bar_item_icon_view)?.apply {
                            setColorFilter(inactiveColor)
                            alpha = 0.6f
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-applies the save item state from the adapter's current selection each time the fragment
     * resumes.
     */
    override fun onResume() {
        super.onResume()
        // Принудительно обновляем состояние кнопки при возвращении на фрагмент
        updateSaveButtonState(audioAdapter.getSelectedFiles().size)
    }

    /**
     * Posts to the UI thread and rechecks the fragment state inside the posted block, because the
     * fragment may have left between posting and running; the toast sits 150 pixels above the
     * bottom edge.
     */
    private fun showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
        activity?.runOnUiThread {
            if (!isAdded || isDetached || isRemoving) return@runOnUiThread
            
            Toast.makeText(requireContext(), message, duration).apply {
                setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 150)
                show()
            }
        }
    }

    private fun startDownload(audioFile: AudioFile) {
        if (!isAdded) return
        
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                binding.progressBar.visibility = View.VISIBLE
                showToast("Начинается загрузка файла...")
                
                val result = repository.downloadAudio(audioFile, requireContext())

                result.onSuccess { file ->
                    binding.progressBar.visibility = View.GONE
                    showToast("Файл успешно сохранен в папку 'Загрузки' \n${file.name}", Toast.LENGTH_LONG)
                    loadAudioFiles()
                }

                result.onFailure { error ->
                    binding.progressBar.visibility = View.GONE
                    val errorMessage = when {
                        error.message?.contains("доступ") == true -> 
                            "Не удалось получить доступ к файлу. Проверьте разрешения приложения"
                        error.message?.contains("разрешения") == true -> 
                            "Нет разрешения на сохранение. Проверьте настройки приложения"
                        error.message?.contains("память") == true -> 
                            "Недостаточно места в памяти устройства"
                        else -> 
                            error.message ?: "Неизвестная ошибка при загрузке файла"
                    }
                    showToast(errorMessage, Toast.LENGTH_LONG)
                }
            } catch (e: Exception) {
                binding.progressBar.visibility = View.GONE
                showToast("Не удалось загрузить файл: ${e.localizedMessage}", Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Flow: quota gate, then the permission gate for Android below 10, then the download on the IO
     * dispatcher, then counting and a result toast.
     */
    private fun downloadAudio(audioFile: AudioFile) {
        // Activated users always pass; other users are stopped once canDownload returns false.
        if (!SessionManager.isUserActivated() && !restrictionManager.canDownload()) {
            showActivationDialog()
            return
        }

        // From Android 10 (Q) the permission is never granted and not needed to write to Downloads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Every file asked for before the answer waits for it.
            pendingDownloads += audioFile
            // launch returns at once; the download continues only in the launcher callback, after
            // the user answers.
            requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }

        // Uses the fragment's lifecycle scope rather than the view's, so a download keeps running
        // while the view is recreated and stops only when the fragment is destroyed.
        lifecycleScope.launch {
            try {
                val downloadUrl = ApiRepository.getDownloadUrl(ApiClient.BASE_URL, audioFile.id)
                // The title becomes the file name as it stands, so it must not contain path
                // separators, which the next check enforces.
                val fileName = "${audioFile.title}.mp3"
                val downloadsDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                )
                val file = File(downloadsDir, fileName)
                val downloadsPath = downloadsDir.canonicalFile
                // Resolves the path before writing: a title of "a/b" gives the parent Downloads/a
                // and "../x" leaves Downloads altogether, so both are rejected, and only names
                // that land directly in Downloads are written.
                if (file.canonicalFile.parentFile != downloadsPath) {
                    throw IllegalArgumentException("Недопустимое имя файла: $fileName")
                }

                // The network read and the file write both run on the IO dispatcher, and use
                // closes the input stream on every path.
                withContext(Dispatchers.IO) {
                    URL(downloadUrl).openStream().use { input ->
                        try {
                            FileOutputStream(file).use { output ->
                                input.copyTo(output)
                            }
                        } catch (e: Exception) {
                            // A copy cut off midway leaves no truncated file under the real name.
                            file.delete()
                            // The exception is rethrown after the cleanup so that the outer catch
                            // still reports the failure.
                            throw e
                        }
                    }
                }

                // Only downloads that finished are counted, and only for users who are not
                // activated, so a failed copy does not use up the quota.
                if (!SessionManager.isUserActivated()) {
                    restrictionManager.incrementDownloadCount()
                }

                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Файл сохранен в Downloads/$fileName", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Every failure ends here with the exception message, including the file name
                // check and network errors.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Ошибка при скачивании: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Отдельный метод для показа диалога активации
    private fun showActivationDialog() {
        // Activate navigates to the profile screen through this fragment's nav controller, and the
        // dialog is shown on the child fragment manager, so it belongs to this fragment.
        val dialog = RestrictionsDialog().apply {
            setOnActivateClickListener {
                findNavController().navigate(R.id.action_home_to_profile)
            }
            setOnLaterClickListener {
            }
        }
        dialog.show(childFragmentManager, "restrictions_dialog")
    }

    /**
     * Runs in the view's lifecycle scope, so the load is cancelled in onDestroyView; the _binding
     * checks cover results that arrive while the view is being torn down.
     */
    private fun loadAudioFiles() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                binding.progressBar.visibility = View.VISIBLE
                binding.emptyView.visibility = View.GONE

                val result = repository.getAudioFiles()

                result.onSuccess { files ->
                    if (_binding != null) {  // Проверяем, что вид фрагмента всё ещё есть
                        // originalList is replaced even by an empty result, so a later search
                        // finds nothing until the next load succeeds.
                        originalList = files
                        if (files.isEmpty()) {
                            binding.emptyView.visibility = View.VISIBLE
                        } else {
                            audioAdapter.submitList(files)
                        }
                    }
                }

                // A failed load shows the empty view with no error message.
                result.onFailure {
                    if (_binding != null) {  // Проверяем, что вид фрагмента всё ещё есть
                        binding.emptyView.visibility = View.VISIBLE
                    }
                }
            } finally {
                // The finally block hides the progress bar on success, on failure and when the
                // coroutine is cancelled.
                if (_binding != null) {  // Проверяем, что вид фрагмента всё ещё есть
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
    }

    private fun showSaveConfirmationDialog(selectedFiles: List<AudioFile>) {
        if (!isAdded) return

        // Проверяем, есть ли доступные скачивания для неактивированных юзеров
        if (!SessionManager.isUserActivated()) {
            val downloadsUsed = restrictionManager.getDownloadCount()
            // For example, with a limit of 5 and 3 used, 2 remain: selecting 3 files is refused
            // here, while selecting 2 opens the confirmation.
            val downloadsRemaining = restrictionManager.getMaxDownloads() - downloadsUsed

            if (downloadsRemaining < selectedFiles.size) {
                showToast("Превышен лимит скачиваний. Активируйте аккаунт для снятия ограничений")
                showActivationDialog()
                return
            }
        }

        val message = when (selectedFiles.size) {
            0 -> "Выберите файлы для сохранения"
            1 -> "Сохранить выбранный файл?"
            else -> "Сохранить выбранные файлы (${selectedFiles.size} шт.)?"
        }

        // The quota check above runs before this empty-selection check, so with nothing selected
        // it is refused only when more downloads were used than the limit allows.
        if (selectedFiles.isEmpty()) {
            showToast(message)
            return
        }

        // No dialog is shown if the fragment has no context by now.
        context?.let { ctx ->
            MaterialAlertDialogBuilder(ctx)
                .setTitle("Подтверждение")
                .setMessage(message)
                .setPositiveButton("Да") { _, _ ->
                    downloadSelectedFiles(selectedFiles)
                }
                .setNegativeButton("Нет", null)
                .show()
        }
    }

    /**
     * The limit is checked again because the download count can change between showing the dialog
     * and pressing "Да".
     */
    private fun downloadSelectedFiles(selectedFiles: List<AudioFile>) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Дополнительная проверка перед скачиванием
                if (!SessionManager.isUserActivated()) {
                    val downloadsUsed = restrictionManager.getDownloadCount()
                    val downloadsRemaining = restrictionManager.getMaxDownloads() - downloadsUsed

                    if (downloadsRemaining < selectedFiles.size) {
                        showToast("Превышен лимит скачиваний. Активируйте аккаунт для снятия ограничений")
                        showActivationDialog()
                        return@launch
                    }
                }

                // Each call starts its own coroutine, so this loop returns before the downloads
                // finish, and the selection is cleared right after they start.
                selectedFiles.forEach { file ->
                    downloadAudio(file)
                }
                audioAdapter.clearSelection()
            } catch (e: Exception) {
                showToast("Ошибка при сохранении: ${e.message}", Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Reads the adapter's current selection and hands it to the confirmation dialog; nothing is
     * downloaded until the user confirms.
     */
    fun saveSelectedFiles() {
        if (!isAdded) return
        
        val selectedFiles = audioAdapter.getSelectedFiles()
        showSaveConfirmationDialog(selectedFiles)
    }

    fun searchAudio(query: String?) {
        // A null or blank query resets the highlight and shows the full list; otherwise the match
        // ignores case on the title or the description, so "rain" matches a description that
        // contains "RAIN".
        val shownList = if (query.isNullOrBlank()) {
            audioAdapter.setHighlightText(null)  // Сбрасываем выделение
            originalList
        } else {
            audioAdapter.setHighlightText(query)  // Устанавливаем текст для выделения
            originalList.filter { file ->
                file.title.contains(query, ignoreCase = true) ||
                        file.description.contains(query, ignoreCase = true)
            }
        }
        audioAdapter.submitList(shownList)

        // Добавляем проверку на пустой список после фильтрации (the submitted list: the adapter
        // takes it only once its diff, computed off the main thread, is done)
        binding.emptyView.visibility = if (shownList.isEmpty()) View.VISIBLE else View.GONE
    }

    // Метод для установки статуса активации
    fun setUserActivated(activated: Boolean) {
        // Only forwards the flag to the player; SessionManager and the download checks are not
        // changed by this call.
        audioPlayer.setUserActivated(activated)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is released before the binding is dropped, and the next onCreateView creates
        // a new one.
        audioPlayer.release()
        _binding = null
    }
}
