/*
 * Runs the PIN unlock screen: digit buttons fill a four-character buffer, the dots show how long
 * it is, and the fourth digit starts checkPin. A match logs in again with the saved email and
 * password plus the PIN, stores the returned token and user, and opens the library. Wrong PINs
 * raise a counter, and at five tries input is locked while a main-thread Handler counts down once
 * a second. The counter and block end time go into the instance state, so a lockout outlasts
 * recreation. The close button clears the session and returns to login.
 */
package com.example.noise_library.ui.auth

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.noise_library.R
import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.SessionManager
import com.example.noise_library.databinding.FragmentEnterPinBinding
import com.example.noise_library.repository.ApiRepository
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class EnterPinFragment : Fragment() {

    /**
     * Holds a value only from onCreateView to onDestroyView. The binding getter throws outside
     * that window.
     */
    private var _binding: FragmentEnterPinBinding? = null
    private val binding get() = _binding!!
    private lateinit var repository: ApiRepository

    /**
     * Never holds more than four digits, because onNumberClick refuses a fifth.
     */
    private val currentPin = StringBuilder()
    private val pinDots = mutableListOf<TextView>()

    // Переменные для блокировки
    private var attemptCount = 0
    /**
     * The fifth wrong PIN in a row starts the block.
     */
    private val maxAttempts = 5
    private var isBlocked = false
    private val blockDuration = 60000L // 1 минута в миллисекундах
    /**
     * Absolute wall-clock time in milliseconds when the block ends. It is only meaningful while
     * isBlocked is true.
     */
    private var blockEndTime = 0L
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each tick finds the whole seconds left by integer division, e.g. 59,500 ms left shows 59. A
     * value of 800 ms already gives 0, so the block lifts on that tick.
     */
    private val updateTimer = object : Runnable {
        override fun run() {
            if (isBlocked) {
                val remaining = (blockEndTime - System.currentTimeMillis()) / 1000
                if (remaining <= 0) {
                    isBlocked = false
                    attemptCount = 0
                    binding.titleText.text = "Введите PIN-код"
                    binding.titleText.setTextColor(binding.titleText.resources.getColor(R.color.black, null))
                    binding.titleText.textSize = 18f
                    enableInput(true)
                } else {
                    binding.titleText.text = "Повторите попытку через $remaining сек."
                    binding.titleText.setTextColor(binding.titleText.resources.getColor(R.color.gray_inactive, null))
                    binding.titleText.textSize = 14f
                    // Reposts only while the block is still running. onDestroyView removes any
                    // pending tick.
                    handler.postDelayed(this, 1000)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentEnterPinBinding.inflate(inflater, container, false)
        // A fresh repository is made each time the view is created.
        repository = ApiRepository()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Скрываем нижнее меню сразу
        requireActivity().findViewById<View>(R.id.bottom_nav)?.visibility = View.GONE

        // Убираем кнопку "Домой" в тулбаре
        val activity = requireActivity() as AppCompatActivity
        activity.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowHomeEnabled(false)
        }

        // Устанавливаем заголовок
        binding.titleText.apply {
            text = "Введите PIN-код"
            setTextColor(resources.getColor(R.color.gray_inactive, null))
            textSize = 18f
        }

        // Отключаем кнопку "Назад"
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // ничего не делаем - блокируем кнопку "Назад"
            }
        })

        // With no stored PIN, this redirects before any button is wired, so the keypad here never
        // gets listeners.
        if (!SessionManager.isPinSet) {
            findNavController().navigate(R.id.action_enter_pin_to_set_pin)
            return
        }

        // The list order sets which dot fills, since dot i is filled when i is less than the
        // buffer length.
        pinDots.add(binding.pinDot1)
        pinDots.add(binding.pinDot2)
        pinDots.add(binding.pinDot3)
        pinDots.add(binding.pinDot4)

        for (i in 0..9) {
            // Digit buttons are found by the resource names button0 to button9. A name with no
            // matching view leaves button null, and that button is skipped.
            val buttonId = resources.getIdentifier("button$i", "id", requireContext().packageName)
            val button = view.findViewById<Button>(buttonId)
            button?.setOnClickListener { onNumberClick(i.toString()) }
        }

        binding.buttonDelete.setOnClickListener {
            // Delete removes the last digit and does nothing on an empty buffer.
            if (currentPin.isNotEmpty()) {
                currentPin.deleteCharAt(currentPin.length - 1)
                updatePinDots()
            }
        }

        // Счётчик попыток и блокировка переживают пересоздание экрана (например, поворот)
        savedInstanceState?.let {
            // The block is only restored if the saved count reached maxAttempts. If the saved end
            // time has already passed, the first timer tick unblocks at once.
            attemptCount = it.getInt("attemptCount")
            blockEndTime = it.getLong("blockEndTime")
            if (attemptCount >= maxAttempts) {
                isBlocked = true
                enableInput(false)
                handler.post(updateTimer)
            }
        }

        binding.buttonClose.setOnClickListener {
            // The exit runs only after the user confirms. If any step throws, the whole activity
            // is finished instead of navigating.
            showExitConfirmation("Вы действительно хотите выйти?") {
                try {
                    // Полностью очищаем сессию
                    SessionManager.clearSession()
                    SessionManager.clearCredentials()

                    // Очищаем токен в API клиенте
                    ApiClient.clearAuthToken()

                    // Переходим на экран логина
                    findNavController().navigate(R.id.action_enter_pin_to_login)

                } catch (e: Exception) {
                    e.printStackTrace()
                    requireActivity().finish()
                }
            }
        }
    }

    private fun onNumberClick(number: String) {
        if (currentPin.length < 4) {
            currentPin.append(number)
            updatePinDots()
            // Reaching four digits checks the PIN at once, with no confirm button.
            if (currentPin.length == 4) checkPin()
        }
    }

    private fun updatePinDots() {
        pinDots.forEachIndexed { index, dot ->
            dot.setBackgroundResource(
                if (index < currentPin.length) R.drawable.pin_dot_filled else R.drawable.pin_dot
            )
        }
    }

    private fun checkPin() {
        // Ignores input during a block, even if a fourth digit somehow arrives.
        if (isBlocked) return

        val enteredPin = currentPin.toString()

        // Compared as a string with the stored PIN. A match resets the counter before any network
        // call.
        if (enteredPin == SessionManager.getPin()) {
            attemptCount = 0

            // Получаем сохраненные учетные данные
            val email = SessionManager.getSavedEmail()
            val password = SessionManager.getSavedPassword()

            // Проверяем что email и password есть
            if (email == null || password == null) {
                // Without saved credentials the PIN alone cannot log in, so the user is sent back
                // to the login screen.
                showError("Ошибка: отсутствуют данные для входа")
                findNavController().navigate(R.id.action_enter_pin_to_login)
                return
            }

            binding.progressBar.visibility = View.VISIBLE
            // Input stays disabled until the finally block, which restores it on success, failure
            // and exceptions alike.
            enableInput(false)

            // The coroutine is cancelled when the view is destroyed. The resulting
            // CancellationException is rethrown below, so no error dialog appears for it.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // Выполняем запрос на авторизацию
                    val result = repository.login(
                        email,
                        password,
                        enteredPin
                    )

                    if (result.isSuccess) {
                        // On success getOrNull is non-null, so the assertion holds.
                        val loginResponse = result.getOrNull()!!

                        // Сохраняем данные авторизации
                        ApiClient.setAuthToken(loginResponse.token)
                        SessionManager.saveUser(loginResponse.user)

                        // Переходим в библиотеку
                        findNavController().navigate(R.id.action_enter_pin_to_library)

                    } else {
                        // Ошибка авторизации - показываем сообщение
                        val error = result.exceptionOrNull()
                        // The message is checked by substring, and the first match wins. A message
                        // with both "401" and "network" gets the 401 text. The "network" check
                        // ignores case.
                        val errorMessage = when {
                            error?.message?.contains("401") == true -> "Неверный email или пароль"
                            error?.message?.contains("404") == true -> "Пользователь не найден"
                            error?.message?.contains("network", true) == true -> "Ошибка входа. Нет сети"
                            else -> "Ошибка входа: ${error?.message}"
                        }
                        showError(errorMessage)

                        // Сбрасываем PIN
                        currentPin.clear()
                        updatePinDots()
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    showError("Ошибка входа: ${e.message}")
                    currentPin.clear()
                    updatePinDots()
                } finally {
                    binding.progressBar.visibility = View.GONE
                    enableInput(true)
                }
            }

        } else {
            // Only a wrong local PIN counts toward the limit, not failed server logins. For
            // example, the third miss shows 2 tries left.
            attemptCount++
            if (attemptCount >= maxAttempts) {
                isBlocked = true
                // The block starts from now plus 60,000 ms.
                blockEndTime = System.currentTimeMillis() + blockDuration
                enableInput(false)
                handler.post(updateTimer)
                showError("Превышено количество попыток. Повторите через 1 минуту")
            } else {
                showError("Неверный PIN-код. Осталось попыток: ${maxAttempts - attemptCount}")
            }

            // The buffer is cleared in both branches, so the next digit starts a new PIN.
            currentPin.clear()
            updatePinDots()
        }
    }

    private fun showError(message: String) {
        // When the fragment has no context, the dialog is silently skipped.
        context?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle("Ошибка")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    private fun showExitConfirmation(message: String, onConfirm: () -> Unit) {
        context?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle("Подтверждение")
                .setMessage(message)
                .setPositiveButton("Да") { _, _ ->
                    onConfirm()
                }
                .setNegativeButton("Нет", null)
                .show()
        }
    }

    /**
     * Digit buttons are looked up by name on every call. buttonDelete goes through binding, so
     * this must only run while the view exists.
     */
    private fun enableInput(enabled: Boolean) {
        for (i in 0..9) {
            val buttonId = resources.getIdentifier("button$i", "id", requireContext().packageName)
            view?.findViewById<Button>(buttonId)?.isEnabled = enabled
        }
        binding.buttonDelete.isEnabled = enabled
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the counter and end time are saved, and isBlocked is rebuilt from them. A partly
        // typed PIN is lost on recreation.
        outState.putInt("attemptCount", attemptCount)
        outState.putLong("blockEndTime", blockEndTime)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown before the binding is cleared, so no tick touches a null binding.
        handler.removeCallbacks(updateTimer)
        _binding = null
    }
}
