/*
 * Shows a two-button dialog and sends the outcome to a Listener passed in through the constructor.
 * The fragment itself goes to onCancel, so the host can dismiss or tell apart the dialog that was
 * cancelled.
 */
package com.quadatec.futurehistory.ui.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.quadatec.futurehistory.R

/**
 * A dialog with a title, a message, OK and Cancel. OK calls [Listener.onConfirm]; Cancel, like
 * backing out of the dialog, calls [Listener.onCancel] with this fragment.
 */
class MessageDialogFragment(
    private val title: String,
    private val message: String,
    private val callback: Listener
) : DialogFragment() {

    interface Listener {
        fun onConfirm()
        fun onCancel(dialog: DialogFragment)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.option_ok) { _, _ -> callback.onConfirm() }
            .setNegativeButton(R.string.option_cancel) { _, _ -> callback.onCancel(this) }
            .create()

    /**
     * The Cancel button has its own lambda and dismisses rather than cancels, so this override
     * only covers cancels such as back or an outside touch.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback.onCancel(this)
    }
}
