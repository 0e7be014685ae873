/*
 * Runs the login screen: it checks the entered email and password, calls ApiRepository.login in a
 * coroutine tied to the view lifecycle, and handles the resulting Result. On success it stores the
 * token in ApiClient and the user in SessionManager, then opens either the PIN-entry or the
 * PIN-setup screen depending on SessionManager.isPinSet. A failure whose message is exactly
 * "NEED_PIN_CODE" leads to the same PIN screens instead of an error dialog. When the view is
 * created, the fragment hides the activity's bottom navigation, fills in remembered credentials
 * and calls checkAuth, which tries to log in silently with those saved values.
 */
package com.example.noise_library.ui.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.noise_library.R
import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.SessionManager
import com.example.noise_library.databinding.FragmentLoginBinding
import com.example.noise_library.repository.ApiRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class LoginFragment : Fragment() {
    /**
     * Holds the view binding only from onCreateView until onDestroyView; at any other time it is
     * null.
     */
    private var _binding: FragmentLoginBinding? = null
    /**
     * Throws a NullPointerException if read while _binding is null, for example from work that
     * finishes after onDestroyView.
     */
    private val binding get() = _binding!!
    /**
     * Assigned in onCreateView, so checkAuth and the click handlers set up in onViewCreated can
     * rely on it already being set.
     */
    private lateinit var repository: ApiRepository
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        // A new repository is created each time the view is recreated.
        repository = ApiRepository()
        return binding.root

    }
    
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Looked up as a nullable View, so the safe call below does nothing if the activity layout
        // has no bottom_nav.
        val bottomNav = requireActivity().findViewById<View>(R.id.bottom_nav)
        bottomNav?.visibility = View.GONE

        // Загрузка сохраненных данных
        if (SessionManager.isRememberCredentials) {
            binding.editEmail.setText(SessionManager.getSavedEmail())
            binding.editPassword.setText(SessionManager.getSavedPassword())
            binding.checkboxRemember.isChecked = true
        }

        // Проверка авторизации при запуске
        checkAuth()
        
        binding.buttonLogin.setOnClickListener {
            val email = binding.editEmail.text.toString()
            val password = binding.editPassword.text.toString()
            
            // Only checks for empty text; a value made only of spaces passes and is sent to the
            // server.
            if (email.isEmpty() || password.isEmpty()) {
                context?.let {
                    MaterialAlertDialogBuilder(it)
                        .setTitle("Ошибка")
                        .setMessage("Пожалуйста, заполните все поля")
                        .setPositiveButton("OK", null)
                        .show()
                }
                return@setOnClickListener
            }
            
            // Launched in viewLifecycleOwner's scope, so the request is cancelled when the view is
            // destroyed.
            viewLifecycleOwner.lifecycleScope.launch {

                try {
                    binding.progressBar.visibility = View.VISIBLE

                    
                    // Логируем начало попытки входа
                    println("Attempting login with email: $email")
                    
                    // Логируем URL запроса
                    println("Request URL: ${ApiClient.BASE_URL}auth/login.php")
                    
                    // Логируем заголовки
                    println("Request headers: Accept=application/json")
                    
                    // Логируем тело запроса
                    println("Request body: email=$email&password=****")
                    
                    // login returns a Result, so exactly one of the onSuccess and onFailure blocks
                    // below runs its lambda.
                    val result = repository.login(email, password)
                    result.onSuccess { response ->
                        // Логируем успешный вход
                        println("Login successful")
                        println("Token: ****")
                        
                        // Логируем полученные данные пользователя
                        println("User data received:")
                        println("- ID: ${response.user.id}")
                        println("- Name: ${response.user.name}")
                        println("- Email: ${response.user.email}")
                        println("- IsAdmin: ${response.user.isAdmin}")
                        println("- Raw user object: ${response.user}")
                        
                        // Сохраняем токен и пользователя
                        ApiClient.setAuthToken(response.token)
                        // The token is set before the user is saved, so both are in place before
                        // any navigation below.
                        SessionManager.saveUser(response.user)

                        // Проверяем сохраненные данные
                        val savedUser = SessionManager.getUser()
                        println("Saved user data:")
                        println("- ID: ${savedUser?.id}")
                        println("- Name: ${savedUser?.name}")
                        println("- Email: ${savedUser?.email}")
                        println("- IsAdmin: ${savedUser?.isAdmin}")
                        println("- Raw saved user: $savedUser")
                        // После установки токена и получения user:
                        if (binding.checkboxRemember.isChecked) {
                            // Credentials are saved only after a successful login; when the box is
                            // unchecked they are cleared, so turning it off forgets any earlier
                            // saved values.
                            SessionManager.saveCredentials(email, password)
                        } else {
                            SessionManager.clearCredentials()
                        }

                        try {
                            // Проверяем, добавлен ли фрагмент
                            if (!isAdded) {
                                // Leaves only the onSuccess lambda; the token, user and
                                // credentials are already stored, and the finally block still
                                // hides the progress bar.
                                return@onSuccess
                            }
                            val navController = findNavController()
                            val currentDestination = navController.currentDestination

                            // Navigates only while still on the login destination, because these
                            // action ids are defined from there and checkAuth may already have
                            // moved the user to another screen.
                            if (currentDestination == null || currentDestination.id != R.id.navigation_login) {
                                // Логируем и уведомляем о неверном состоянии навигации, но не паникуем
                                println("Unexpected destination: ${currentDestination?.id}")
                                Toast.makeText(context, "Ошибка навигации: неверный экран", Toast.LENGTH_SHORT).show()
                            } else {
                                // Всё как ожидается — выполняем действие
                                if (SessionManager.isPinSet) {
                                    navController.navigate(R.id.action_login_to_enter_pin)
                                } else {
                                    navController.navigate(R.id.action_login_to_set_pin)
                                }
                            }
                        } catch (navEx: Exception) {
                            // Логируем подробные данные об ошибке и показываем пользователю понятное сообщение
                            println("Exception during login: ${navEx.message}")
                            // Catches errors from findNavController or navigate, such as an action
                            // that does not match the current destination, and shows them in a
                            // toast instead of crashing.
                            navEx.printStackTrace()
                            Toast.makeText(context, "Ошибка навигации: ${navEx.localizedMessage}", Toast.LENGTH_SHORT).show()
                        }
                    }
                    result.onFailure { error ->
                        // Логируем ошибку входа
                        println("Login failed: ${error.message}")
                        
                        // Compares the whole message to "NEED_PIN_CODE"; in that case the
                        // credentials are saved whatever the checkbox says, and navigation happens
                        // without the destination check used on success.
                        if (error.message == "NEED_PIN_CODE") {
                            // Нужно авторизоваться с пинкодом
                            SessionManager.saveCredentials(email, password)
                            if (SessionManager.isPinSet) {
                                findNavController().navigate(R.id.action_login_to_enter_pin)
                            } else {
                                findNavController().navigate(R.id.action_login_to_set_pin)
                            }
                        } else {
                            // Показываем ошибку с более детальным сообщением
                            val errorMessage = when {
                                // The first matching branch wins; for example, a message
                                // containing both "401" and "network" shows the wrong email or
                                // password text.
                                error.message?.contains("401") == true -> "Неверный email или пароль"
                                error.message?.contains("404") == true -> "Пользователь не найден"
                                // Matches "Network", "NETWORK" and other casings; any message that
                                // matches none of these, including a null one, gets the generic
                                // text.
                                error.message?.contains("network", ignoreCase = true) == true -> "Ошибка входа. Нет сети"
                                else -> "Ошибка входа."
                            }
                            context?.let {
                                MaterialAlertDialogBuilder(it)
                                    .setTitle("Ошибка входа!")
                                    .setMessage(errorMessage)
                                    .setPositiveButton("OK", null)
                                    .show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine can finish cancelling; otherwise
                    // it would be reported to the user as a login error.
                    if (e is CancellationException) throw e
                    // Логируем необработанные ошибки
                    println("Exception during login: ${e.message}")
                    e.printStackTrace()
                    
                    context?.let {
                        MaterialAlertDialogBuilder(it)
                            .setTitle("Ошибка")
                            .setMessage("Произошла ошибка при попытке входа. Попробуйте позже.")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                } finally {
                    // Runs on every path, including a cancellation that is rethrown and an early
                    // return from the onSuccess lambda.
                    binding.progressBar.visibility = View.GONE
                }
            }
        }
        
        binding.buttonRegister.setOnClickListener {
            // Проверяем, существует ли активити и найден ли нижний navigation
            activity?.let { act ->
                val bottomNav = act.findViewById<BottomNavigationView>(R.id.bottom_nav)
                if (bottomNav != null) {
                    // Fades the bar out over 200 ms, then hides it and navigates in the end
                    // action, so the move to the register screen waits until the animation has
                    // finished.
                    bottomNav.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction {
                            bottomNav.visibility = View.GONE
                            findNavController().navigate(R.id.action_login_to_register)
                        }
                        .start()
                    // Stops here so the direct navigate below does not also run and navigate a
                    // second time.
                    return@setOnClickListener
                }
            }
            // Used when there is no activity or it has no bottom_nav, so the move to the register
            // screen happens right away.
            findNavController().navigate(R.id.action_login_to_register)
        }
    }

    /**
     * Tries a silent login when credentials are remembered, using the same PIN routing as the
     * button handler but without showing any dialog.
     */
    private fun checkAuth() {
        // Started from onViewCreated; it runs alongside any login the user starts by tapping the
        // button.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // MainActivity may already have moved on to the PIN screen at start.
                if (SessionManager.isRememberCredentials && findNavController().currentDestination?.id == R.id.navigation_login) {
                    val email = SessionManager.getSavedEmail()
                    val password = SessionManager.getSavedPassword()
                    // Both values must be non-null and non-empty; otherwise nothing happens and
                    // the progress bar stays as it was.
                    if (!email.isNullOrEmpty() && !password.isNullOrEmpty()) {
                        binding.progressBar.visibility = View.VISIBLE
                        val result = repository.login(email, password)
                        result.onSuccess { response ->
                            ApiClient.setAuthToken(response.token)
                            SessionManager.saveUser(response.user)
                            if (SessionManager.isPinSet) {
                                findNavController().navigate(R.id.action_login_to_enter_pin)
                            } else {
                                findNavController().navigate(R.id.action_login_to_set_pin)
                            }
                        }.onFailure { error ->
                            if (error.message == "NEED_PIN_CODE") {
                                if (SessionManager.isPinSet) {
                                    findNavController().navigate(R.id.action_login_to_enter_pin)
                                } else {
                                    findNavController().navigate(R.id.action_login_to_set_pin)
                                }
                            } else if (error.message?.startsWith("Ошибка сети") != true) {
                                // Credentials are cleared for any failure except one whose message
                                // starts with "Ошибка сети", so a network error keeps them for the
                                // next launch while a rejected login removes them.
                                SessionManager.clearCredentials()
                            }
                        }
                        // Reached only after the Result has been handled, so any navigate call has
                        // already been made.
                        binding.progressBar.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                binding.progressBar.visibility = View.GONE
                // Any exception other than cancellation, including a navigation failure, clears
                // the saved credentials, so the next start shows empty fields.
                SessionManager.clearCredentials()
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment no longer holds the destroyed view hierarchy; the
        // binding getter throws after this.
        _binding = null
    }
}
