/*
 * Decides when to show a rating prompt from counters kept in AppPreferences, and runs that prompt
 * screen. show counts calls until ratingCount reaches 9, then turns on remind mode and opens the
 * screen; in remind mode it opens it only when more than three days have passed since
 * lastRemindTime. Each creation of the screen clears the cancel flag, while leaving through back
 * or the No button sets it, so later show calls return at once. The Yes button opens the store and
 * leaves the flags and screen as they are.
 */
package com.quadatec.futurehistory.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.ViewIds
import com.quadatec.futurehistory.data2.AppPreferences
import com.quadatec.futurehistory.support.store.StoreLauncher
import com.google.android.material.button.MaterialButton

class AppRatingActivity : BaseActivity() {

    private fun markRemindCanceled() {
        settings.isRemindCanceled = true
    }

    private fun clearRemindCanceled() {
        settings.isRemindCanceled = false
    }

    companion object {

        @JvmStatic
        fun show(activity: Activity, settings: AppPreferences) {
            if (settings.isRemindCanceled) {
                return
            }

            if (settings.isRemindMode) {
                // 259200 seconds = three days
                if (System.currentTimeMillis() / 1000 - settings.lastRemindTime > 259200) {
                    openRatingScreen(activity)
                }
            } else { // NOT remind mode
                // Example: if the count starts at 0, each call raises it until it reaches 9, so
                // the screen first opens on the tenth call.
                if (settings.ratingCount == 9) {
                    // enable remind mode
                    settings.isRemindMode = true

                    openRatingScreen(activity)
                } else {
                    settings.incrementRatingCount()
                }
            }
        }

        private fun openRatingScreen(activity: Activity) {
            with(activity) {
                startActivity(Intent(activity, AppRatingActivity::class.java))
                overridePendingTransition(R.animator.activity_slide_in_from_bottom, R.animator.activity_stay)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The No button also ends here, so both exits cancel further reminders.
        markRemindCanceled()
        overridePendingTransition(R.animator.activity_stay, R.animator.activity_slide_out_to_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_rating)

        // Cleared on every creation, so only a back or No exit leaves it set.
        clearRemindCanceled()

        findViewById<MaterialButton>(ViewIds.app_rating_yes_button)!!.setOnClickListener {
            StoreLauncher.openStore(this)
        }

        findViewById<MaterialButton>(ViewIds.app_rating_no_button)!!.setOnClickListener {
            onBackPressed()
        }
    }
}
