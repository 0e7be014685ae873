/*
 * Dialog fragment whose two buttons call optional callbacks that the host sets before showing it;
 * with no callback set, a button only dismisses.
 */
package com.example.noise_library.ui.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.example.noise_library.databinding.DialogRestrictionsBinding

/**
 * Tells an unactivated user what is limited. Each button runs its callback, then closes.
 */
class RestrictionsDialog : DialogFragment() {
    /**
     * These are plain fields, not saved in arguments or state, so a dialog the system recreates
     * starts with both null.
     */
    private var onActivateClick: (() -> Unit)? = null
    private var onLaterClick: (() -> Unit)? = null

    fun setOnActivateClickListener(listener: () -> Unit) {
        onActivateClick = listener
    }

    fun setOnLaterClickListener(listener: () -> Unit) {
        onLaterClick = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding stays local because nothing else in the class touches the views once the
        // listeners are set.
        val binding = DialogRestrictionsBinding.inflate(inflater, container, false)
        binding.buttonActivate.setOnClickListener {
            onActivateClick?.invoke()
            dismiss()
        }
        binding.buttonLater.setOnClickListener {
            onLaterClick?.invoke()
            dismiss()
        }
        return binding.root
    }
}
