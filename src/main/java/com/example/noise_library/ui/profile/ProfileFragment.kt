/*
 * Shows the signed-in user's profile and lets them activate an account key or log out. The user is
 * first shown from SessionManager, then replaced by a server copy fetched in loadUserData. That
 * copy is saved back to the session, and its activation-key state is reconciled with the locally
 * stored key. The result either shows the activated key or shows the entry form. Activation posts
 * the key to the server and, on success, stores it locally and redraws through the same
 * updateUIWithUserData and checkKeyWithServer path. Logout clears the session but writes back an
 * activated key for the same user id.
 */
package com.example.noise_library.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.example.noise_library.R
import com.example.noise_library.api.ApiClient
import com.example.noise_library.api.SessionManager
import com.example.noise_library.databinding.FragmentProfileBinding
import com.example.noise_library.model.User
import com.example.noise_library.ui.home.HomeFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileFragment : Fragment() {
    private var _binding: FragmentProfileBinding? = null
    /**
     * Non-null accessor for the view binding; valid only between onCreateView and onDestroyView,
     * so code reaching binding must run while the view exists.
     */
    private val binding get() = _binding!!
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Load user data from API
        loadUserData()
        
        // Setup activation button click listener
        binding.buttonActivate.setOnClickListener {
            // Checks run in order: "123456789" fails the length test, and "12345abcde" passes
            // length but fails the digit test; only a ten-digit string reaches the session lookup.
            val activationKey = binding.editActivationKey.text.toString()
            
            // Validate activation key format
            if (activationKey.length != 10) {
                showError("Ключ активации должен содержать 10 цифр")
                return@setOnClickListener
            }
            
            // Check if the key contains only digits
            if (!activationKey.all { it.isDigit() }) {
                showError("Ключ активации должен содержать только цифры")
                return@setOnClickListener
            }
            
            val user = SessionManager.getUser()
            if (user == null) {
                showError("Ошибка: пользователь не найден")
                return@setOnClickListener
            }
            
            onActivateKey(activationKey, user)
        }
        
        // Setup logout button click listener
        binding.buttonLogout.setOnClickListener {
            // Store old data before clearing session
            val oldUser = SessionManager.getUser()
            // Id, key and activated flag are read before clearSession, since afterwards the
            // session no longer holds them.
            val oldUserId = oldUser?.id
            val oldActivationKey = oldUserId?.let { SessionManager.getActivationKey(it) }
            // A missing user or id yields false here, which stops the key from being restored
            // below.
            val oldActivationKeyActivated = oldUserId?.let { SessionManager.isKeyActivated(it) } ?: false
            
            // A user request still on its way must not write the user back after the session is cleared
            viewLifecycleOwner.lifecycleScope.coroutineContext.cancelChildren()
            // Clear session
            SessionManager.clearSession()
            ApiClient.clearAuthToken()
            
            // Restore the activated key
            if (oldUserId != null && oldActivationKey != null && oldActivationKey.isNotEmpty() && oldActivationKeyActivated) {
                // Only a non-empty key that was marked activated is written back under the old
                // user id; anything else stays cleared.
                SessionManager.saveActivationKey(oldUserId, oldActivationKey, true)
            }

            // Navigation runs last, after session and token are cleared, so the login screen
            // starts without a session.
            findNavController().navigate(R.id.action_profile_to_login)
        }
    }
    
    /**
     * Called from both onViewCreated and onResume, so the first display starts two requests; each
     * runs in the view lifecycle scope, which logout cancels.
     */
    private fun loadUserData() {
        val localUser = SessionManager.getUser()
        if (localUser == null) {
            // With no stored user there is nothing to fetch, and the UI keeps its layout defaults.
            return
        }

        // Force load fresh data from server; the request ends with the view
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Any exception from the call falls through to the catch, which redraws from the local
            // copy.
            try {
                val response = ApiClient.apiService.getUser(localUser.id)
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        // A successful response with a null body does nothing, leaving the screen
                        // as it was.
                        response.body()?.let { serverUser ->
                            System.out.println("Got server data:")
                            System.out.println("- Server key: ${serverUser.activationKey}")
                            System.out.println("- Server key activated: ${serverUser.isKeyActivated()}")
                            // Read before saveActivationKey below, so this is the key stored from
                            // an earlier session.
                            val localKey = SessionManager.getActivationKey(serverUser.id)
                            System.out.println("- Local key: $localKey")
                            
                            // Check if server key is different from what we have locally
                            if (!serverUser.activationKey.isNullOrEmpty() && localKey != serverUser.activationKey) {
                                // Server has different key - we MUST clear our local key
                                System.out.println("Server key differs from local - clearing ALL keys")
                                // A missing local key also counts as different: with local null
                                // and server key "1111111111", the local entry is cleared here.
                                // The activated server key is then saved below, and
                                // checkKeyWithServer finds both keys equal and shows the key.
                                SessionManager.clearActivationKey(serverUser.id)
                                showActivationForm()
                            } else if (!serverUser.activationKey.isNullOrEmpty() && serverUser.isKeyActivated()) {
                                // Server has valid key
                                showActivatedKey(serverUser.activationKey)
                            } else if (!localKey.isNullOrEmpty() && SessionManager.isKeyActivated(serverUser.id)) {
                                // Use local key
                                showActivatedKey(localKey)
                            } else {
                                // No valid key anywhere
                                showActivationForm()
                            }
                            
                            // Update session with server data and keep its key if activated
                            SessionManager.saveUser(serverUser)
                            // Saved before updateUIWithUserData so that checkKeyWithServer reads
                            // this key as the local one and does not clear it again.
                            if (!serverUser.activationKey.isNullOrEmpty() && serverUser.isKeyActivated()) {
                                SessionManager.saveActivationKey(serverUser.id, serverUser.activationKey, true)
                            }
                            updateUIWithUserData(serverUser)
                        }
                    } else {
                        // If server request failed, use local data
                        updateUIWithUserData(localUser)
                    }
                }
            } catch (e: Exception) {
                // The redraw uses the user captured before the request, not anything the server
                // sent.
                withContext(Dispatchers.Main) {
                    // If network error, use local data
                    updateUIWithUserData(localUser)
                }
            }
        }
    }
    
    /**
     * Every redraw of name, email, role and key state goes through here, both from loading and
     * from activation.
     */
    private fun updateUIWithUserData(user: User) {
        // Debug log
        System.out.println("- ID: ${user.id}")
        System.out.println("- Name: ${user.name}")
        System.out.println("- Email: ${user.email}")
        System.out.println("- IsAdmin: ${user.isAdmin}")
        System.out.println("- Role: ${user.getRole()}")
        System.out.println("- ActivationKey: ${user.activationKey}")
        System.out.println("- IsKeyActivated: ${user.isKeyActivated()}")
        
        // Update user info
        binding.nameText.text = user.name
        binding.emailText.text = user.email
        
        // Show admin badge or role text based on user role
        if (user.isAdmin) {
            System.out.println("Profile - User is admin, showing admin badge")
            binding.adminBadge.visibility = View.VISIBLE
            binding.adminBadge.text = "ADMIN"
            // requireContext throws if the fragment is detached; callers reach this on the main
            // thread after their request finishes.
            binding.adminBadge.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
            binding.adminBadge.background = ContextCompat.getDrawable(requireContext(), R.drawable.badge_background)
            binding.roleText.text = "Админ"
            binding.roleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.admin_color))
        } else {
            System.out.println("Profile - User is not admin, hiding admin badge")
            binding.adminBadge.visibility = View.GONE
            binding.roleText.text = user.getRole()
            binding.roleText.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        }
        
        // Compare the server's key state with the local one
        checkKeyWithServer(user)
    }
    
    /**
     * Rules are tried in order and the first match wins. An old key clears everything, and a
     * differing server key clears the local one. After those, an activated server key is shown,
     * then an activated local key, and otherwise the form.
     */
    private fun checkKeyWithServer(user: User) {
        System.out.println("Profile - Checking activation key:")
        System.out.println("- User ID: ${user.id}")
        System.out.println("- Server key: ${user.activationKey}")
        System.out.println("- Server key activated: ${user.isKeyActivated()}")
        System.out.println("- Is old key: ${user.isOldKey}")
        val localKey = SessionManager.getActivationKey(user.id)
        System.out.println("- Local key: $localKey")

        // Check if server marked the key as old
        if (user.isOldKey) {
            System.out.println("Profile - Key is marked as OLD - clearing ALL keys")
            SessionManager.clearActivationKey(user.id)
            showActivationForm()
            return
        }

        // Check if server has different key
        if (!user.activationKey.isNullOrEmpty() && localKey != user.activationKey) {
            // Server has different key - we MUST clear our local key
            System.out.println("Profile - Server has DIFFERENT key - clearing ALL keys")
            // Returns early so the later branches never show a key that was just cleared.
            SessionManager.clearActivationKey(user.id)
            showActivationForm()
            return
        }

        // Check if server has valid key
        if (!user.activationKey.isNullOrEmpty() && user.isKeyActivated()) {
            System.out.println("Profile - Server has valid activated key")
            showActivatedKey(user.activationKey)
            return
        }

        // Fall back to the locally activated key
        if (!localKey.isNullOrEmpty() && SessionManager.isKeyActivated(user.id)) {
            System.out.println("Profile - Using local activated key")
            showActivatedKey(localKey)
            return
        }

        // No valid key anywhere
        System.out.println("Profile - No valid key, showing form")
        showActivationForm()
    }

    /**
     * The request runs in a new coroutine scope rather than the view lifecycle scope, so the
     * logout cancellation does not reach it.
     */
    private fun onActivateKey(activationKey: String, user: User) {
        // Send activation request to server first
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The user passed in supplies only the id for local storage; the server response
                // becomes the new session user.
                val response = ApiClient.apiService.activateKey(activationKey)
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        val responseUser = response.body()
                        if (responseUser != null) {
                            // Save activation key locally
                            SessionManager.saveActivationKey(user.id, activationKey, true)
                            // Update user in session
                            SessionManager.saveUser(responseUser)
                            // Update UI
                            updateUIWithUserData(responseUser)
                            
                            // The cast yields null when no HomeFragment is registered under that
                            // id in this fragment manager, and the notification is then skipped.
                            val homeFragment = parentFragmentManager.findFragmentById(R.id.navigation_home) as? HomeFragment
                            homeFragment?.setUserActivated(true)
                            
                            // Show success message
                            showSuccess("Ключ активации успешно применен")
                        } else {
                            showError("Ошибка активации ключа: пустой ответ")
                        }
                    } else {
                        // A non-success status shows its HTTP code; nothing local is changed in
                        // that case.
                        showError("Ошибка активации ключа: ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showError("Ошибка активации ключа: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Hides the input and button and shows the status and key; showActivationForm toggles exactly
     * these four views the other way.
     */
    private fun showActivatedKey(key: String) {
        binding.activationKeyLayout.visibility = View.GONE
        binding.buttonActivate.visibility = View.GONE
        binding.textActivationKey.visibility = View.VISIBLE
        binding.textActivationStatus.visibility = View.VISIBLE
        binding.textActivationStatus.text = "Аккаунт активирован"
        binding.textActivationKey.text = "Ваш ключ: $key"
    }
    
    private fun showActivationForm() {
        binding.activationKeyLayout.visibility = View.VISIBLE
        binding.buttonActivate.visibility = View.VISIBLE
        binding.textActivationKey.visibility = View.GONE
        binding.textActivationStatus.visibility = View.GONE
    }

    /**
     * When the fragment has no context the dialog is skipped silently.
     */
    private fun showError(message: String) {
        context?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle("Ошибка")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }
    
    private fun showSuccess(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Reloads on each return so that changes made on the server, such as a key marked old, show up
     * here.
     */
    override fun onResume() {
        super.onResume()
        // Refresh user data when returning to this screen
        loadUserData()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held by the fragment; binding
        // access after this throws.
        _binding = null
    }
}
