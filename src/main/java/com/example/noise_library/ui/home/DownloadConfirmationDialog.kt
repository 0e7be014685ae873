/*
 * Asks the user to confirm downloading one AudioFile in an AlertDialog. The positive button passes
 * that file to onConfirm. The negative button, the back key or a touch outside the dialog calls
 * onCancel. show builds the dialog and keeps it so that dismiss can close it later.
 */
package com.example.noise_library.ui.home

import android.app.AlertDialog
import android.content.Context

import com.example.noise_library.model.AudioFile

class DownloadConfirmationDialog(
    private val context: Context,
    private val audioFile: AudioFile,
    private val onConfirm: (AudioFile) -> Unit,
    private val onCancel: () -> Unit
) {
    private var dialog: AlertDialog? = null

    fun show() {
        dialog = AlertDialog.Builder(context)
            .setTitle("Скачать аудио")
            .setMessage("Вы хотите скачать аудиофайл \"${audioFile.title}\"?")
            .setPositiveButton("Да") { _, _ ->
                onConfirm(audioFile)
            }
            .setNegativeButton("Нет") { _, _ ->
                onCancel()
            }
            .setOnCancelListener {
                onCancel()
            }
            .create()

        dialog?.show()
    }

    fun dismiss() {
        // Does nothing until show has run, because dialog starts as null.
        dialog?.dismiss()
    }
}
