/*
 * Full-screen ExoPlayer screen for a sight's video. The sight arrives as a serializable intent
 * extra written by newIntent. The player is created in onStart through setupControls and released
 * in onStop, so it exists only while the screen is visible. Position and the play flag are copied
 * out of the player before release and when state is saved, then fed into the next player through
 * seekTo and setPlayWhenReady. Playback is refused with a toast when the device is offline and the
 * sight's language is not downloaded. The toolbar fades with the player controls, and reaching the
 * end of the video leaves the screen.
 */
package com.quadatec.futurehistory.ui.activities

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.content.Sight
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import network.connectivity.util.ConnectivityChecker

class VideoPlayerActivity : BaseActivity() {

    private lateinit var mSight: Sight
    /**
     * Non-null only between setupControls in onStart and releasePlayer in onStop.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var mPlayerView: PlayerView
    /**
     * Written to outState and read back in onCreate, so a recreated instance (e.g. after a
     * rotation) resumes where the last one stopped; a new screen starts at 0 with playback on.
     */
    private var playWhenReady = true
    /**
     * In milliseconds, as returned by currentPosition; 0 means start at the beginning, because
     * initializePlayer only seeks for values above 0.
     */
    private var playbackPosition: Long = 0

    /**
     * Builds a progressive source for a single media file. Util.getUserAgent combines the given
     * "futureHistory" name with the app version and platform details for requests.
     */
    private fun createMediaSource(uri: Uri): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(
                this,
                Util.getUserAgent(this, "futureHistory")
        )
        return ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(uri)
    }

    private fun initializePlayer() {
        // The language comes from sightsManager, so the same sight can give a different file per
        // language; a null URI makes the !! throw.
        val language = sightsManager.languageFor(mSight)
        val mediaSource = createMediaSource(mSight.getVideoUri(language, this)!!)
        val listener = object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Reaching the end of playback closes the screen the same way as the back key.
                if (playbackState == Player.STATE_ENDED) onBackPressed()
            }
        }
        player = SimpleExoPlayer.Builder(this).build().apply {
            this.prepare(mediaSource)
            addListener(listener)
        }
        // Attach the player to the view
        mPlayerView.player = player

        // Resume from the saved position
        if (playbackPosition > 0) player!!.seekTo(playbackPosition)

        // Restore the saved playWhenReady state
        player?.setPlayWhenReady(playWhenReady)
    }

    private fun releasePlayer() {
        player?.also {
            // Detach the player from the view
            mPlayerView.player = null

            // Release the player
            it.release()

            // Clear the reference so the player can be re-initialized later
            player = null
        }
    }

    private fun initToolbar() {
        super.setupToolbarTitle(mSight.displayTitleFor(this, sightsManager))
    }

    private fun setupControls() {

        // Being online or having the language downloaded is enough. Otherwise no player is built,
        // and the next onStart tries again.
        if (!ConnectivityChecker.isOnline(this) && !mSight.isLanguageDownloaded(this, sightsManager.languageFor(mSight))) {
            Toast.makeText(this, R.string.alert_no_internet, Toast.LENGTH_LONG).show()
            return
        }

        // onStart can run many times; this check keeps a second player from being built over a
        // live one.
        if (player == null) {
            initializePlayer()

            // Shows or hides the toolbar together with the player controls.
            mPlayerView.setControllerVisibilityListener(PlayerControlView.VisibilityListener { visibility ->
                if (visibility == View.VISIBLE /* 0 */) {
                    toolbar?.apply {
                        this.visibility = View.VISIBLE
                        // Clearing the listener matters: the animator keeps the listener set by
                        // the last fade-out, which would otherwise set the toolbar to GONE at the
                        // end of this fade-in.
                        animate().alpha(1.0f).setDuration(100).setListener(null).start()
                    }
                } else {
                    // Fades out over 100 ms and only then removes the toolbar from layout, so the
                    // fade stays visible.
                    toolbar!!.animate()
                            .alpha(0f).setDuration(100)
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {}
                                override fun onAnimationEnd(animation: Animator) {
                                    toolbar?.visibility = View.GONE
                                }

                                override fun onAnimationCancel(animation: Animator) {}
                                override fun onAnimationRepeat(animation: Animator) {}
                            })
                            .start()
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_video_player)

        mPlayerView = findViewById(R.id.exo_player_view)

        // The key matches newIntent; a missing or wrongly typed extra makes this cast throw.
        mSight = intent.getSerializableExtra("sight") as Sight
        savedInstanceState?.let {
            playbackPosition = it.getLong("playbackPosition")
            // Defaults to true when the key is absent.
            playWhenReady = it.getBoolean("playWhenReady", true)
        }
        initToolbar()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Applied again each time the window regains focus, not just once.
        if (hasFocus) hideSystemUi()
    }

    override fun onStart() {
        super.onStart()
        setupControls()
    }

    override fun onStop() {
        super.onStop()
        // The state is read before release, because releasePlayer clears the reference (and on
        // newer platforms onSaveInstanceState comes only after onStop).
        if (player != null) {
            playbackPosition = player!!.currentPosition
            playWhenReady = player!!.playWhenReady
        }
        releasePlayer()
    }

    /**
     * If onStop has already released the player, the values it stored are written instead.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (player != null) {
            playbackPosition = player!!.currentPosition
            playWhenReady = player!!.playWhenReady
        }
        outState.putLong("playbackPosition", playbackPosition)
        outState.putBoolean("playWhenReady", playWhenReady)
        super.onSaveInstanceState(outState)
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, sight: Sight): Intent {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            // The key must match the one read in onCreate.
            intent.putExtra("sight", sight)
            return intent
        }
    }
}
