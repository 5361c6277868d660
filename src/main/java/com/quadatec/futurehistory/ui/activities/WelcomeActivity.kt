/*
 * Welcome screen that shows one of two layouts chosen by WelcomeViewModel's state flow, then
 * passes on to StartActivity. Collection runs in lifecycleScope while the activity is at least
 * started. Each state replaces the content view and rewires the buttons, clearing the view cache
 * first so no stale views are reused. The choice to download the entire content is stored on the
 * application before StartActivity is opened. createIntent skips this screen entirely for builds
 * that are neither the main nor the Eifel flavor.
 */
package com.quadatec.futurehistory.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.annotation.IdRes
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope

import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.barcodereader.BarcodeCaptureActivity
import com.quadatec.futurehistory.support.BuildFlavor
import com.quadatec.futurehistory.viewmodel.WelcomeViewModel
import com.google.android.material.checkbox.MaterialCheckBox

import kotlinx.coroutines.flow.collect

import timber.log.Timber

class WelcomeActivity : BaseActivity() {

    /**
     * Resolved on first access inside the collector, using this activity's store and default
     * factory.
     */
    private val viewModel by ViewModelLazy(WelcomeViewModel::class, ViewModelStoreProvider(this), ViewModelFactoryProvider(this))

    /**
     * Created on the first lookup; it maps view ids to views of the current content view only.
     */
    private var viewCache: HashMap<Int, View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // launchWhenStarted suspends the collector while the activity is below STARTED, so layouts
        // are not swapped in the background.
        lifecycleScope.launchWhenStarted {
            // Any state other than WelcomeStandard or WelcomeDownloadAll closes this screen.
            viewModel.welcomeStateFlow.collect { state ->
                when (state) {
                    is WelcomeViewModel.WelcomeState.WelcomeStandard -> showWelcomeLayout(state.getLayoutResId())
                    is WelcomeViewModel.WelcomeState.WelcomeDownloadAll -> showDownloadLayout(state.getLayoutResId())
                    else -> finish()
                }
            }
        }
    }

    private fun showWelcomeLayout(layoutId: Int) {
        setContentView(layoutId)
        // Views cached from an earlier layout are gone with it.
        viewCache?.clear()
        findCachedView(R.id.continue_button).setOnClickListener {
            proceedToStart(downloadEntireContent = false)
        }
        findCachedView(R.id.qr_code_scanner_button).setOnClickListener {
            openQrScanner()
        }
    }

    private fun openQrScanner() {
        startActivity(BarcodeCaptureActivity.createIntent(this))
    }

    private fun showDownloadLayout(layoutId: Int) {
        setContentView(layoutId)
        // Views cached from an earlier layout are gone with it.
        viewCache?.clear()
        findCachedView(R.id.continue_button).setOnClickListener {
            // Callback for button "Continue"
            proceedToStart((findCachedView(R.id.download_all_tours_option) as MaterialCheckBox).isChecked)
        }
    }

    private fun proceedToStart(downloadEntireContent: Boolean) {
        Timber.d("Is 'Download entire content' activated: $downloadEntireContent")

        // The flag is stored before the intent is started.
        futureHistoryApplication.setDownloadEntireContent(downloadEntireContent)
        val intent = StartActivity.createIntent(this)
        startActivity(intent)
    }

    /**
     * Looks up a view by its id and caches it.
     */
    fun findCachedView(@IdRes viewId: Int): View {
        // The map is created on the first call. A later call for the same id returns the stored
        // view without searching again. An id missing from the current layout makes the !! throw.
        return (viewCache ?: HashMap<Int, View>().also { viewCache = it })
                .getOrPut(viewId) { findViewById<View>(viewId)!! }
    }

    companion object {
        /**
         * Evaluated once, when the companion is initialised.
         */
        private val isTablet = BuildFlavor.isMainFlavor || BuildFlavor.isEifelFlavor

        @JvmStatic
        fun createIntent(packageContext: Context): Intent {
            // Other flavors get StartActivity's intent instead, so callers skip the welcome screen
            // without checking the flavor themselves.
            return when {
                isTablet -> Intent(packageContext, WelcomeActivity::class.java)
                else -> StartActivity.createIntent(packageContext)
            }
        }
    }
}
