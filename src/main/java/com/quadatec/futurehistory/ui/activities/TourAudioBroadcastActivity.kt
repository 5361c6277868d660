package com.quadatec.futurehistory.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.commit
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.content.Tour
import com.quadatec.futurehistory.model.broadcast.ChannelConfig
import com.quadatec.futurehistory.ui.fragments.TourAudioBroadcastFragment
import com.quadatec.futurehistory.viewmodel.ViewModelDependencies

class TourAudioBroadcastActivity : BroadcastActivity(), TourAudioBroadcastFragment.Listener {

    companion object {
        @JvmStatic
        fun createIntent(packageContext: Context, tourId: Int): Intent {
            // The key "tourId" must match the one read in onCreate.
            return Intent(packageContext, TourAudioBroadcastActivity::class.java)
                    .putExtra("tourId", tourId)
        }
    }

    private var tour: Tour? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_container)
        // The default is -1 when the extra is absent.
        val tourId = intent.getIntExtra("tourId", -1)

        ViewModelDependencies
                .createTourRepository(futureHistoryApplication)
                .getTourById(tourId)
                .also { tour = it }
                ?.let {
                    supportFragmentManager.commit {
                        add(
                            R.id.fragmentContainer,
                            TourAudioBroadcastFragment::class.java,
                            TourAudioBroadcastFragment.createArguments(it),
                            "TourAudioBroadcastFragment")
                    }
                }
    }

    override fun onContinueWithoutBroadcast(tour: Tour) {
        // This path returns the tour handed over by the fragment, while the broadcast paths return
        // the stored field.
        setResult(Activity.RESULT_OK, Intent().putExtra("tour", tour))
        finish()
    }

    override fun onGuestUnlocked(channelName: String) {
        // Guests get a ChannelConfig.GuestRole and guides a ChannelConfig.GuideRole, both under
        // "broadcastChannelConfig" next to the tour.
        setResult(Activity.RESULT_OK, Intent()
                .putExtra("tour", tour)
                .putExtra("broadcastChannelConfig",
                          ChannelConfig.GuestRole(channelName)))
        finish()
    }

    override fun onGuideUnlocked(channelName: String) {
        setResult(Activity.RESULT_OK, Intent()
                .putExtra("tour", tour)
                .putExtra("broadcastChannelConfig",
                          ChannelConfig.GuideRole(channelName)))
        finish()
    }
}
