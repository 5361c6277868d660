/*
 * Runs an AR screen that plays a sight's video on a plane the user taps, with keyColor passed to
 * the video material, or offers the plain video player when the device can't run AR. onCreate
 * checks SDK and OpenGL support, then camera permission, and setupArFragment inflates the layout
 * and registers a per-frame listener. Once permission and ARCore are in place, onResume creates
 * one ExternalTexture that is shared by the MediaPlayer drawing into it and the renderable
 * sampling it. When the player is prepared, the tap listener is installed, and the first tap on a
 * plane anchors the video there. Load or playback failures show a toast and finish the activity,
 * and onDestroy releases the player.
 */
package com.quadatec.futurehistory.ui.activities

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.ViewIds
import com.quadatec.futurehistory.content.Sight
import com.quadatec.futurehistory.permission.hasCameraPermission
import com.quadatec.futurehistory.permission.requestCameraPermission
import com.quadatec.futurehistory.support.BuildFlavor
import com.quadatec.futurehistory.support.RequestHeaders
import com.quadatec.futurehistory.ui.fragments.MessageDialogFragment
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Plane
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.ExternalTexture
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.ux.ArFragment
import java.io.FileNotFoundException
import java.util.function.Function

class AugmentedRealityExtendedActivity : BaseActivity() {

    companion object {
        private const val TAG = "ARExtendedActivity"
        private const val SIGHT_EXTRA = "sight"
        /**
         * Passed to the renderable material as its "keyColor" parameter in loadVideoRenderable.
         */
        private val keyColor = Color(0.1843f, 1.0f, 0.098f)

        @JvmStatic
        fun createIntent(packageContext: Context, sight: Sight): Intent {
            return Intent(packageContext, AugmentedRealityExtendedActivity::class.java).apply {
                putExtra(SIGHT_EXTRA, sight)
            }
        }
    }

    private lateinit var sight: Sight
    private lateinit var supportedDevice: SupportedDeviceStatus

    /**
     * Guards setupVideoTexture so the player and renderable are built once, even though onResume
     * runs on every return to the screen.
     */
    private var texturesInitialized: Boolean = false
    private var arFragment: ArFragment? = null
    private var videoRenderable: ModelRenderable? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set by onVideoPrepared; onArFrameUpdate waits for it before showing the description.
     */
    private var videoPrepared: Boolean = false
    /**
     * The single anchor for the video; once it is set, later plane taps are ignored, and it is
     * never cleared.
     */
    private var anchor: Anchor? = null
    /**
     * Passed to ARCore's requestInstall; it starts true so the first check may prompt an install,
     * and it is set false after a prompt so a later resume only reports the result.
     */
    private var userRequestedInstall = true
    /**
     * Held in a field so that the same instance can be removed after the first qualifying frame.
     */
    private val updateListener = Scene.OnUpdateListener { onArFrameUpdate() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the extra is missing or is not a Sight.
        sight = intent.getSerializableExtra(SIGHT_EXTRA) as Sight

        supportedDevice = checkDeviceSupport(this)
        // Unsupported devices never inflate the AR layout; the dialog lets the user open the plain
        // video player instead or close the screen.
        if (supportedDevice.isSupported) {
            requestCameraAndSetup()
        } else {
            showNoArDialog("This device does not support AR. ${supportedDevice.errorMessage} Do you want to view the AR video using the video player?")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the player after the superclass call; this does nothing when no player was
        // created.
        releasePlayer()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for any other request code go to the superclass untouched.
        if (requestCode != 42) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }

        // An empty grantResults, which a cancelled request can produce, counts as a denial and
        // finishes the screen.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupArFragment()
        } else {
            Toast.makeText(
                this,
                "Camera permission is needed to run the Augmented Reality feature.",
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // Each early return leaves texturesInitialized false, so setup is tried again on the next
        // resume, for example after the permission is granted or ARCore is installed.
        if (!supportedDevice.isSupported || texturesInitialized) return
        if (!hasCameraPermission(this)) return
        if (!checkArCoreInstalled()) return

        setupVideoTexture()
    }

    private fun setupVideoTexture() {
        if (texturesInitialized) return

        // One texture feeds both sides: the MediaPlayer renders into its surface and the
        // renderable's material samples it.
        val externaltexture = ExternalTexture()
        prepareMediaPlayer(externaltexture)
        loadVideoRenderable(externaltexture)

        // Set as soon as both loads have started, not when they finish; failures are handled by
        // their own callbacks, which finish the activity.
        texturesInitialized = true
    }

    private fun setupArFragment() {
        setContentView(R.layout.activity_augmented_reality_extended)
        // The cast yields null if the layout has no fragment with that id; every later use of
        // arFragment goes through safe calls.
        arFragment = supportFragmentManager.findFragmentById(R.id.ux_fragment) as ArFragment?

        addUpdateListener()
    }

    private fun setupTapListener(externalTexture: ExternalTexture) {
        arFragment?.setOnTapArPlaneListener { hitResult, _, _ ->
            videoRenderable ?: return@setOnTapArPlaneListener
            if (anchor != null) return@setOnTapArPlaneListener

            anchor = hitResult.createAnchor()
            val anchorNode =
                AnchorNode(anchor).apply { setParent(arFragment?.arSceneView?.scene) }
            val video =
                Node().apply {
                    setParent(anchorNode)
                    // Height is fixed at 1.6 and width follows the video's aspect ratio, so a
                    // 1920x1080 video gives 1920/1080 × 1.6 ≈ 2.84 wide by 1.6 high.
                    localScale = Vector3(
                        mediaPlayer!!.videoWidth.toFloat() / mediaPlayer!!.videoHeight.toFloat() * 1.6f,
                        1.6f, 1f
                    )
                }

            // If playback is already running, the video is shown at once; otherwise playback
            // starts and the renderable is attached only when the first frame reaches the texture,
            // after which the listener removes itself so it runs once.
            if (mediaPlayer!!.isPlaying) {
                video.renderable = videoRenderable
            } else {
                mediaPlayer?.start()
                externalTexture.surfaceTexture.setOnFrameAvailableListener {
                    video.renderable = videoRenderable
                    externalTexture.surfaceTexture.setOnFrameAvailableListener(null)
                }
            }

            // Once the video is placed, the plane visuals and the description are hidden.
            hidePlanes()
        }
    }

    private fun checkArCoreInstalled(): Boolean {
        var errorMessage: String? = null
        var exception: Exception? = null

        try {
            // INSTALL_REQUESTED means ARCore sent the user to install it; this returns false, and
            // the next onResume checks again with userRequestedInstall false.
            return when (ArCoreApk.getInstance().requestInstall(this, userRequestedInstall)) {
                ArCoreApk.InstallStatus.INSTALLED -> true
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    userRequestedInstall = false
                    false
                }
            }
        } catch (e: UnavailableUserDeclinedInstallationException) {
            errorMessage = "Please install ARCore."
            exception = e
        } catch (e: UnavailableArcoreNotInstalledException) {
            errorMessage = "Please install ARCore."
            exception = e
        } catch (e: UnavailableDeviceNotCompatibleException) {
            errorMessage = "This device does not support AR."
            exception = e
        } catch (e: Exception) {
            // Any other exception's text becomes the toast message.
            errorMessage = e.toString()
            exception = e
        }

        // Only the catch branches reach here, since both status cases return from the try.
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            Log.e(TAG, errorMessage, exception)
            finish()
            return false
        }

        return true
    }

    private fun loadVideoRenderable(externalTexture: ExternalTexture) {
        ModelRenderable.builder()
            .setSource(this, R.raw.chroma_key_video)
            .build()
            .thenAccept { renderable ->
                videoRenderable = renderable
                // Both parameter names must match the ones declared by the chroma_key_video
                // material.
                renderable.material.setExternalTexture("videoTexture", externalTexture)
                renderable.material.setFloat4("keyColor", keyColor)
            }
            .exceptionally { throwable ->
                // Without the renderable a plane tap could show nothing: say so and close.
                RenderableErrorHandler.apply(throwable)
                showLoadError(throwable)
                null
            }
    }

    private fun hideDescription() {
        val descriptionTextView =
            findViewById<TextView>(ViewIds.ar_video_description_text_view)
        descriptionTextView.visibility = View.GONE
    }

    private fun onArFrameUpdate() {
        // Frames that arrive before the AR view exists are skipped.
        val frame = arFragment?.arSceneView?.arFrame ?: return
        val planes = frame.getUpdatedTrackables(Plane::class.java)

        // The description appears only once the video is prepared and at least one plane was
        // updated in this frame; the listener is then removed so this happens only once.
        if (videoPrepared && planes.isNotEmpty()) {
            showDescription()
            removeUpdateListener()
        }
    }

    private fun removeUpdateListener() {
        arFragment?.arSceneView?.scene?.removeOnUpdateListener(updateListener)
    }

    private fun addUpdateListener() {
        arFragment?.arSceneView?.scene?.addOnUpdateListener(updateListener)
    }

    private fun showDescription() {
        // The text shown is the sight's videoArDescription; nothing is shown when it is null.
        val description = sight.videoArDescription ?: return
        val descriptionTextView =
            findViewById<TextView>(ViewIds.ar_video_description_text_view)
        descriptionTextView.text = description
        descriptionTextView.visibility = View.VISIBLE
    }

    private fun launchVideoPlayer() {
        startActivity(VideoPlayerActivity.newIntent(this, sight))
        // Finishing here means Back from the player does not return to this screen.
        finish()
    }

    private fun prepareMediaPlayer(externalTexture: ExternalTexture) {
        val videoUri =
            if (BuildFlavor.isDevFlavor) {
                Uri.parse("https://downloads.example/apk-download/ar-chroma-sample-lion.mp4")
            } else {
                sightsManager
                    .languageFor(sight)
                    .let { lang -> sight.getVideoUri(lang, this) }
            }

        // The screen closes when the video finishes playing.
        val completionListener = MediaPlayer.OnCompletionListener { finish() }
        val preparedListener =
            MediaPlayer.OnPreparedListener { onVideoPrepared(externalTexture) }
        val errorListener =
            MediaPlayer.OnErrorListener { _, what, extra -> onPlayerError(what, extra) }

        mediaPlayer = MediaPlayer()

        try {
            // A null URI throws at videoUri!!, which the RuntimeException branch catches, so both
            // failure paths show the load error and return before any listener is attached.
            mediaPlayer!!.setDataSource(this, videoUri!!, RequestHeaders.emptyHeaders())
        } catch (e: RuntimeException) {
            showLoadError(e)
            return
        } catch (e: FileNotFoundException) {
            showLoadError(e)
            return
        }

        mediaPlayer!!.apply {
            setSurface(externalTexture.surface)
            setOnCompletionListener(completionListener)
            setOnPreparedListener(preparedListener)
            setOnErrorListener(errorListener)

            try {
                // prepareAsync returns at once; success arrives through onVideoPrepared and
                // failure through onPlayerError.
                prepareAsync()
            } catch (ex: IllegalStateException) {
                showLoadError(ex)
            }
        }
    }

    private fun releasePlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun onPlayerError(what: Int, extra: Int): Boolean {
        Log.d(
            TAG,
            "MediaPlayer.OnErrorListener() called. what: $what, extra: $extra."
        )
        Toast.makeText(
            this,
            R.string.augmented_reality_loading_video_failed,
            Toast.LENGTH_LONG
        ).show()

        finish()
        // Returning true marks the error as handled, so MediaPlayer does not also invoke the
        // completion listener.
        return true
    }

    /**
     * Shared by every setup failure: it logs the throwable, shows the same toast as onPlayerError,
     * and finishes.
     */
    private fun showLoadError(e: Throwable) {
        Log.d(TAG, e.toString())
        Toast.makeText(
            this,
            R.string.augmented_reality_loading_video_failed,
            Toast.LENGTH_LONG
        ).show()

        finish()
    }

    private fun onVideoPrepared(externalTexture: ExternalTexture) {
        Log.d(TAG, "MediaPlayer.OnPreparedListener(): MediaPlayer prepared successfully.")

        videoPrepared = true

        // Hide the loading LinearLayout.
        hideLoadingLayout()

        // Create the anchor on the next plane tap.
        setupTapListener(externalTexture)
    }

    private fun hideLoadingLayout() {
        val loadVideoContainer =
            findViewById<LinearLayout>(ViewIds.load_video_container)
        loadVideoContainer.visibility = View.GONE
    }

    private fun hidePlanes() {
        hideDescription()

        // Disabling and hiding the plane renderer stops the plane visuals from drawing once the
        // video is placed.
        arFragment?.arSceneView?.planeRenderer?.isEnabled = false
        arFragment?.arSceneView?.planeRenderer?.isVisible = false
    }

    private fun showNoArDialog(message: String) {
        MessageDialogFragment(
            title = "No AR support",
            message = message,
            callback =
            object : MessageDialogFragment.Listener {
                override fun onConfirm() {
                    launchVideoPlayer()
                }

                override fun onCancel(dialog: DialogFragment) {
                    dialog.dismiss()
                    this@AugmentedRealityExtendedActivity.finish()
                }
            }
        )
            .show(supportFragmentManager, TAG)
    }

    private fun requestCameraAndSetup() {
        if (hasCameraPermission(this)) {
            setupArFragment()
        } else {
            requestCameraPermission(this)
        }
    }

    private fun checkDeviceSupport(activity: Activity): SupportedDeviceStatus {
        // Below Android N, the screen falls back to the no-AR dialog with this reason.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.e(
                TAG,
                "Sceneform requires Android N or later."
            )
            return SupportedDeviceStatus(false, "Sceneform requires Android N or later.")
        }

        val openGlVersionString =
            (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .deviceConfigurationInfo
                .glEsVersion

        // glEsVersion is a string such as "3.2", which reads as 3.2 and passes; "2.0" reads as 2.0
        // and is rejected.
        if (openGlVersionString.toDouble() < 3.0) {
            Log.e(
                TAG,
                "OpenGL requires to be updated."
            )
            return SupportedDeviceStatus(false, "Sceneform requires OpenGL 3.0 support.")
        }

        return SupportedDeviceStatus(true, "")
    }

    /**
     * errorMessage is inserted into the no-AR dialog text after its first sentence.
     */
    private data class SupportedDeviceStatus(val isSupported: Boolean, val errorMessage: String)

    /**
     * Logs the failed load with its cause; loadVideoRenderable then shows the load error and
     * closes the screen.
     */
    private object RenderableErrorHandler : Function<Throwable, Void?> {
        override fun apply(throwable: Throwable): Void? {
            Log.e(TAG, "Error loading video renderable.", throwable)
            return null
        }
    }
}
