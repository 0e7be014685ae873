/*
 * Runs a four-digit PIN setup screen. Keypad digits fill a buffer, and the first four are kept
 * while the user types them again, then the two entries are compared. On a match the PIN goes to
 * the server by one of three paths: register with the name, email and password from the arguments,
 * log in with saved credentials when no auth token is held, or update the PIN with the current
 * token. Success stores the PIN, and the user when one is returned, in SessionManager and opens
 * the library once the dialog closes. Failures show a dialog whose dismissal either resets entry
 * to the first step or opens login.
 */
package com.example.noise_library.ui.auth

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.noise_library.R
import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.SessionManager
import com.example.noise_library.databinding.FragmentSetPinBinding
import com.example.noise_library.repository.ApiRepository
import com.example.noise_library.utils.DeviceUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class SetPinFragment : Fragment() {
    private var _binding: FragmentSetPinBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window fails on
     * the !! assertion.
     */
    private val binding get() = _binding!!
    private lateinit var repository: ApiRepository
    
    private var isRegistrationMode = false
    private var registrationName: String? = null
    private var registrationEmail: String? = null
    private var registrationPassword: String? = null
    
    /**
     * Holds the digits of the step in progress, at most four; the dots and the delete button work
     * only on this buffer.
     */
    private var currentPin = StringBuilder()
    /**
     * Holds a copy of the first entry once the confirmation step starts, so the second entry can
     * be compared with it.
     */
    private var confirmPin = StringBuilder()
    
    /**
     * False while the PIN is entered the first time and true while it is repeated; each reset
     * block sets it back to false.
     */
    private var isConfirmationMode = false
    private val pinDots = mutableListOf<TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            registrationName = it.getString("name")
            registrationEmail = it.getString("email")
            registrationPassword = it.getString("password")
            // Registration needs all three values. If, for example, name and email arrive without
            // a password, the screen takes the login or update path instead.
            isRegistrationMode = registrationName != null && 
                               registrationEmail != null && 
                               registrationPassword != null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSetPinBinding.inflate(inflater, container, false)
        repository = ApiRepository()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Hide bottom nav bar
        requireActivity().findViewById<View>(R.id.bottom_nav)?.visibility = View.GONE
        
        // Initialize pin dots (a recreated view replaces the old ones)
        pinDots.clear()
        pinDots.add(binding.pinDot1)
        pinDots.add(binding.pinDot2)
        pinDots.add(binding.pinDot3)
        pinDots.add(binding.pinDot4)
        
        // Set up number buttons click listeners
        for (i in 0..9) {
            // Buttons are found by resource name, from button0 to button9. A name missing from the
            // layout yields no view, and the safe call below leaves that digit without a listener.
            val buttonId = resources.getIdentifier(
                "button$i",
                "id",
                requireContext().packageName
            )
            view.findViewById<Button>(buttonId)?.setOnClickListener {
                onNumberClick(i.toString())
            }
        }
        
        // Delete button
        binding.buttonDelete.setOnClickListener {
            // Delete removes only the last digit of the current step. Once confirmation has
            // started, the first entry cannot be edited and is replaced only by a reset.
            if (currentPin.isNotEmpty()) {
                currentPin.deleteCharAt(currentPin.length - 1)
                updatePinDots()
            }
        }
        
        // Close button
        binding.buttonClose.setOnClickListener {
            // Session and token are cleared before leaving, so the login screen starts with no
            // authenticated state.
            SessionManager.clearSession()
            ApiClient.clearAuthToken()
            findNavController().navigate(R.id.action_set_pin_to_login)
        }
    }

    private fun onNumberClick(number: String) {
        // Taps after the fourth digit are ignored. The fourth digit either moves to confirmation
        // or triggers validation.
        if (currentPin.length < 4) {
            currentPin.append(number)
            updatePinDots()
            
            if (currentPin.length == 4) {
                if (!isConfirmationMode) {
                    // Move to confirmation mode
                    isConfirmationMode = true
                    // The copy must be made before the clear on the next line. Typing 1, 2, 3, 4
                    // leaves confirmPin as "1234", currentPin empty and all four dots unfilled.
                    confirmPin = StringBuilder(currentPin)
                    currentPin.clear()
                    binding.titleText.text = "Повторите пин-код"
                    binding.subtitleText.text = "Введите PIN-код ещё раз"
                    updatePinDots()
                } else {
                    // Validate and save PIN
                    validateAndSavePin()
                }
            }
        }
    }

    private fun updatePinDots() {
        for (i in pinDots.indices) {
            pinDots[i].setBackgroundResource(
                if (i < currentPin.length) R.drawable.pin_dot_filled
                else R.drawable.pin_dot
            )
        }
    }

    private fun validateAndSavePin() {
        // The contents are compared through toString, because StringBuilder equality compares
        // identity, not text.
        if (currentPin.toString() == confirmPin.toString()) {
            if (currentPin.length == 4) {
                val pin = currentPin.toString()
                savePin(pin)
            } else {
                showError("PIN-код должен состоять из 4 цифр") {
                    isConfirmationMode = false
                    currentPin.clear()
                    confirmPin.clear()
                    binding.titleText.text = "Придумайте пин-код"
                    binding.subtitleText.text = "Введите 4-значный PIN-код"
                    updatePinDots()
                }
            }
        } else {
            // A mismatch such as "1234" against "1243" shows the error, and dismissing it restarts
            // from the first entry.
            showError("PIN-коды не совпадают") {
                isConfirmationMode = false
                currentPin.clear()
                confirmPin.clear()
                binding.titleText.text = "Придумайте пин-код"
                binding.subtitleText.text = "Введите 4-значный PIN-код"
                updatePinDots()
            }
        }
    }

    private fun savePin(pin: String) {
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed and cannot touch the binding afterwards.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The token is read once before branching. Outside registration, its presence
                // decides between the re-login path and the PIN update path.
                val currentToken = ApiClient.getAuthToken()
                Log.d("SetPinFragment", "Current auth token present: ${currentToken != null}")
                Log.d("SetPinFragment", "Is registration mode: $isRegistrationMode")

                if (isRegistrationMode) {
                    // Режим регистрации
                    val deviceId = DeviceUtils.getDeviceId(requireContext())
                    // isRegistrationMode is true only when all three values were non-null in
                    // onCreate, so these assertions hold. The device id is sent together with the
                    // new PIN.
                    repository.register(registrationEmail!!, registrationPassword!!, registrationName!!, pin, deviceId).fold(
                        onSuccess = { response ->
                            // Установить токен регистрации
                            ApiClient.setAuthToken(response.token)
                            Log.d("SetPinFragment", "Registration successful, new token set")
                            
                            // Сохранить данные пользователя локально
                            SessionManager.saveUser(response.user)
                            SessionManager.savePin(pin)
                            
                            // Показываем диалог успеха и переходим
                            showSuccess("Регистрация успешно завершена")
                        },
                        onFailure = { e ->
                            val errorMessage = when {
                                // Failures are classified by substrings of the exception message,
                                // checked in order. A message containing both "409" and "400" is
                                // reported as a duplicate email.
                                e.message?.contains("409") == true -> "Пользователь с таким email уже существует"
                                e.message?.contains("400") == true -> "Некорректные данные. Проверьте формат email"
                                e.message?.contains("network", ignoreCase = true) == true -> "Ошибка сети. Проверьте подключение к интернету"
                                else -> "Ошибка регистрации: ${e.message}"
                            }
                            showError(errorMessage) {
                                isConfirmationMode = false
                                currentPin.clear()
                                confirmPin.clear()
                                binding.titleText.text = "Придумайте пин-код"
                                binding.subtitleText.text = "Введите 4-значный PIN-код"
                                updatePinDots()
                            }
                        }
                    )
                    // Returning here keeps a finished registration from falling through to the
                    // login or update paths below.
                    return@launch
                }

                // With no token, the PIN is sent with the saved email and password in a fresh
                // login, which also supplies the new token.
                if (currentToken == null) {
                    // Если нет токена, пробуем авторизоваться с сохраненными учетными данными
                    val savedEmail = SessionManager.getSavedEmail()
                    val savedPassword = SessionManager.getSavedPassword()
                    
                    if (savedEmail != null && savedPassword != null) {
                        val loginResult = repository.login(savedEmail, savedPassword, pin)
                        loginResult.fold(
                            onSuccess = { response ->
                                // Сохранить токен сразу в ApiClient
                                ApiClient.setAuthToken(response.token)
                                
                                // Сохранить данные пользователя локально
                                SessionManager.saveUser(response.user)
                                SessionManager.savePin(pin)
                                
                                // Показываем диалог успеха и переходим
                                showSuccess("PIN-код успешно установлен")
                            },
                            onFailure = { e ->
                                showError("Ошибка авторизации. Пожалуйста, войдите заново") {
                                    // A failed re-login sends the user to the login screen rather
                                    // than back to PIN entry, because no saved credentials could
                                    // be used.
                                    findNavController().navigate(R.id.action_set_pin_to_login)
                                }
                            }
                        )
                    } else {
                        showError("Ошибка авторизации. Пожалуйста, войдите заново") {
                            findNavController().navigate(R.id.action_set_pin_to_login)
                        }
                    }
                    return@launch
                }
                
                Log.d("SetPinFragment", "Updating PIN code with existing token")
                // A token is already held, so only the PIN is sent. The returned user is not
                // stored; only the PIN is saved locally.
                repository.updatePinCode(pin).fold(
                    onSuccess = { user ->
                        // Сохранить PIN локально
                        SessionManager.savePin(pin)
                        
                        // Показываем диалог успеха и переходим
                        showSuccess("PIN-код успешно установлен")
                    },
                    onFailure = { e ->
                        val errorMessage = when {
                            // The same "401" test is repeated in the dismiss handler, so the
                            // message and the follow-up action stay in step.
                            e.message?.contains("401") == true -> "Ошибка авторизации. Пожалуйста, войдите заново"
                            else -> "Ошибка сохранения PIN-кода на сервере: ${e.message}"
                        }
                        showError(errorMessage) {
                            when {
                                // An authorization failure leads to login; any other failure
                                // resets PIN entry for another attempt.
                                e.message?.contains("401") == true -> {
                                    findNavController().navigate(R.id.action_set_pin_to_login)
                                }
                                else -> {
                                    isConfirmationMode = false
                                    currentPin.clear()
                                    confirmPin.clear()
                                    binding.titleText.text = "Придумайте пин-код"
                                    binding.subtitleText.text = "Введите 4-значный PIN-код"
                                    updatePinDots()
                                }
                            }
                        }
                    }
                )
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen mid-request ends the
                // coroutine instead of showing an error dialog.
                if (e is CancellationException) throw e
                showError("Ошибка сохранения PIN-кода: ${e.message}") {
                    isConfirmationMode = false
                    currentPin.clear()
                    confirmPin.clear()
                    binding.titleText.text = "Придумайте пин-код"
                    binding.subtitleText.text = "Введите 4-значный PIN-код"
                    updatePinDots()
                }
            }
        }
    }

    /**
     * A dialog appears only while the fragment has a context; otherwise nothing is shown and
     * onDismiss never runs. onDismiss runs however the dialog closes (OK, back or a tap outside).
     */
    private fun showError(message: String, onDismiss: (() -> Unit)? = null) {
        context?.let { ctx ->
            MaterialAlertDialogBuilder(ctx)
                .setTitle("Ошибка")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setOnDismissListener {
                    onDismiss?.invoke()
                }
                .show()
        }
    }

    /**
     * Navigation to the library happens when the user closes the dialog (OK, back or a tap outside).
     */
    private fun showSuccess(message: String) {
        // Without a context no dialog appears, so this navigation never happens and the screen
        // stays where it is.
        context?.let { ctx ->
            MaterialAlertDialogBuilder(ctx)
                .setTitle("Успех")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setOnDismissListener {
                    findNavController().navigate(R.id.action_set_pin_to_library)
                }
                .show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the views once they are destroyed. A later recreated view
        // gets a new binding in onCreateView.
        _binding = null
    }
}
