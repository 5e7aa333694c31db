/*
 * Keeps one non-cancelable Dialog that shows either a spinner with a message or a message with an
 * OK button. show builds the window, showLoading and showResult swap the text and which control is
 * visible, and hide dismisses it and clears every view reference.
 */
package com.example.bluetoothinfo

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton

class LoadingDialog(private val context: Context) {
    private var dialog: Dialog? = null
    private var messageText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var okButton: MaterialButton? = null

    fun show(message: String = "Loading...") {
        // A window already on screen is reused and only switched back to the loading state.
        if (dialog?.isShowing == true) {
            showLoading(message)
            return
        }

        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_loading)
            setCancelable(false)
            setCanceledOnTouchOutside(false)

            messageText = findViewById(R.id.tvLoadingMessage)
            progressBar = findViewById(R.id.progressLoading)
            okButton = findViewById(R.id.btnLoadingOk)

            okButton?.setOnClickListener {
                // The LoadingDialog's own hide, so the window is dismissed and the next show builds
                // a new one.
                this@LoadingDialog.hide()
            }

            window?.setBackgroundDrawableResource(android.R.color.transparent)
            show()
        }
        
        showLoading(message)
    }

    fun showLoading(message: String) {
        messageText?.text = message
        progressBar?.visibility = View.VISIBLE
        okButton?.visibility = View.GONE
    }

    /**
     * Before show or after hide the views are null, so this does nothing.
     */
    fun showResult(message: String) {
        messageText?.text = message
        progressBar?.visibility = View.GONE
        okButton?.visibility = View.VISIBLE
    }

    fun hide() {
        // Any exception from dismiss is swallowed, so the fields below are still cleared.
        try {
            dialog?.dismiss()
        } catch (e: Exception) {}
        dialog = null
        messageText = null
        progressBar = null
        okButton = null
    }
}
