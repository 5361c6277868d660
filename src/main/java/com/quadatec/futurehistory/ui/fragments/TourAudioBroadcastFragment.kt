/*
 * Turns a typed code into a broadcast role before a tour starts. createArguments stores the tour
 * as a serialized argument, and onCreate reads it back before any click can need it. While the
 * fragment is attached, the host context serves as the Listener. The unlock button passes the
 * trimmed code to the tour and reports the matching channel name. The other button hands the tour
 * back unchanged.
 */
package com.quadatec.futurehistory.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.content.Tour
import com.quadatec.futurehistory.model.broadcast.BroadcastRole
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Asks for the code of a guided broadcast tour before it starts. A guide's code unlocks
 * broadcasting as guide, a guest's code joins as guest (see [Tour.findBroadcastTarget]); any other
 * code shows an error on the input. The tour can also be started without broadcasting. The host
 * must implement [Listener].
 */
class TourAudioBroadcastFragment : Fragment(R.layout.fragment_tour_audio_broadcast) {

    interface Listener {
        fun onContinueWithoutBroadcast(tour: Tour)
        fun onGuestUnlocked(channelName: String)
        fun onGuideUnlocked(channelName: String)
    }

    companion object {
        private const val ARG_TOUR = "tour"

        @JvmStatic
        fun createArguments(tour: Tour): Bundle =
            Bundle().apply { putSerializable(ARG_TOUR, tour) }
    }

    private lateinit var tour: Tour
    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context that does not implement Listener leaves this null, and every callback below is
        // then skipped by the safe call instead of failing.
        listener = context as? Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the click handlers set up in onViewCreated can read tour. The cast
        // relies on createArguments having stored it under this key.
        tour = requireArguments().getSerializable(ARG_TOUR) as Tour
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pinLayout: TextInputLayout = view.findViewById(R.id.tourPinTextInputLayout)
        val pinEditText: TextInputEditText = view.findViewById(R.id.tourPinEditText)

        view.findViewById<Button>(R.id.unlockAudioBroadcastingButton).setOnClickListener {
            // A null text becomes an empty string, which is looked up like any other code.
            unlock(pinEditText.text?.toString().orEmpty(), pinLayout)
        }
        view.findViewById<Button>(R.id.continueWithoutAudioBroadcastingButton).setOnClickListener {
            listener?.onContinueWithoutBroadcast(tour)
        }
    }

    private fun unlock(code: String, pinLayout: TextInputLayout) {
        when (val target = tour.findBroadcastTarget(code.trim())) {
            is BroadcastRole.GuideRole -> {
                // Clears an error left by an earlier wrong code before reporting success.
                pinLayout.error = null
                listener?.onGuideUnlocked(target.channelName)
            }
            is BroadcastRole.GuestRole -> {
                pinLayout.error = null
                listener?.onGuestUnlocked(target.channelName)
            }
            else -> pinLayout.error = getString(R.string.tour_audio_broadcast_wrong_code)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference on detach means a late click reaches no host.
        listener = null
    }
}
