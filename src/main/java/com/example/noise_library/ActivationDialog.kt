/*
 * Shows a modal dialog with no title bar, fixed title and message text, and two buttons. The
 * listeners are stored by the setters and read only when a button is tapped, so they must be set
 * before then. Each button runs its stored callback, if any, and then closes the dialog. The
 * companion show method wires both callbacks and displays the dialog, but only for a
 * FragmentActivity.
 */
package com.example.noise_library

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity

class ActivationDialog(
    context: Context
) : Dialog(context) {
    
    /**
     * Stays null until the matching setter runs; the button then only dismisses.
     */
    private var onActivateClick: (() -> Unit)? = null
    private var onCancelClick: (() -> Unit)? = null
    
    fun setOnActivateClickListener(listener: () -> Unit) {
        onActivateClick = listener
    }
    
    fun setOnCancelClickListener(listener: () -> Unit) {
        onCancelClick = listener
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Must come before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_activation)
        
        val titleText = findViewById<TextView>(R.id.titleText)
        val messageText = findViewById<TextView>(R.id.messageText)
        val activateButton = findViewById<Button>(R.id.activateButton)
        val cancelButton = findViewById<Button>(R.id.cancelButton)
        
        titleText.text = "Требуется активация"
        messageText.text = "Для продолжения работы необходимо активировать приложение"
        
        // The callback runs before dismiss, so it still executes while the dialog is showing.
        activateButton.setOnClickListener {
            onActivateClick?.invoke()
            dismiss()
        }
        
        cancelButton.setOnClickListener {
            onCancelClick?.invoke()
            dismiss()
        }
        
        // The dialog is sized after its content is set, at 90% of screen width: a 1080 px wide
        // display gives 972 px. The height wraps the content.
        window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.9).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }
    
    companion object {
        fun show(
            context: Context,
            onActivate: () -> Unit,
            onCancel: () -> Unit = {}
        ) {
            // Any other context is silently ignored, and no dialog appears.
            if (context is FragmentActivity) {
                ActivationDialog(context).apply {
                    setOnActivateClickListener(onActivate)
                    setOnCancelClickListener(onCancel)
                }.show()
            }
        }
    }
}
