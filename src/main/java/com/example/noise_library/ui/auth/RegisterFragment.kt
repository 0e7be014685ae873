/*
 * Registration form: a button press checks the four fields on the device, shows the first failed
 * rule in an error dialog, and otherwise navigates to the PIN step with name, email and password
 * in the arguments bundle. The binding exists only between onCreateView and onDestroyView.
 */
package com.example.noise_library.ui.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.example.noise_library.R
import com.example.noise_library.databinding.FragmentRegisterBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Collects name, e-mail and password; SetPinFragment registers the account once the PIN is set.
 */
class RegisterFragment : Fragment() {
    private var _binding: FragmentRegisterBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRegisterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.buttonRegister.setOnClickListener {
            val name = binding.editName.text.toString().trim()
            val email = binding.editEmail.text.toString().trim()
            val password = binding.editPassword.text.toString()
            val confirmation = binding.editConfirmPassword.text.toString()
            // Empty fields are checked before the mismatch, so two matching empty passwords still
            // get the fill-all-fields message. Name and email are trimmed but passwords are not,
            // so spaces in a password count.
            val error = when {
                name.isEmpty() || email.isEmpty() || password.isEmpty() || confirmation.isEmpty() ->
                    "Пожалуйста, заполните все поля"
                password != confirmation -> "Пароли не совпадают"
                else -> null
            }
            if (error != null) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Ошибка")
                    .setMessage(error)
                    .setPositiveButton("OK", null)
                    .show()
                return@setOnClickListener
            }
            // This screen sends nothing to the server; the password goes into the bundle
            // untrimmed.
            findNavController().navigate(
                R.id.action_register_to_set_pin,
                bundleOf("name" to name, "email" to email, "password" to password)
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view hierarchy be freed while the fragment itself stays on
        // the back stack.
        _binding = null
    }
}
