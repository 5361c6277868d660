package com.quadatec.futurehistory.viewmodel

import androidx.lifecycle.ViewModel
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.support.BuildFlavor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel that manages the welcome screen state.
 */
class WelcomeViewModel : ViewModel() {

    /**
     * Sealed class representing the different welcome screen states.
     */
    sealed class WelcomeState {
        /**
         * Each state names the layout the welcome screen inflates for it.
         */
        abstract fun getLayoutResId(): Int

        object WelcomeStandard : WelcomeState() {
            override fun getLayoutResId(): Int {
                return R.layout.activity_welcome
            }
        }

        object WelcomeDownloadAll : WelcomeState() {
            override fun getLayoutResId(): Int {
                return R.layout.activity_welcome_download_all_tours
            }
        }
    }

    /**
     * StateFlow that holds the current welcome state.
     */
    private val welcomeState = MutableStateFlow<WelcomeState?>(null)

    /**
     * Public StateFlow for observing welcome state changes.
     */
    val welcomeStateFlow: StateFlow<WelcomeState?> = welcomeState.asStateFlow()

    /**
     * The state is computed once here and never recomputed.
     */
    init {
        updateWelcomeState()
    }

    /**
     * Determines the appropriate welcome state based on the build flavor.
     */
    private fun updateWelcomeState() {
        // The main flavor is checked first, so it wins if both flags are true. Any other flavor
        // leaves the state null, which observers must handle.
        welcomeState.value = when {
            BuildFlavor.isMainFlavor -> WelcomeState.WelcomeStandard
            BuildFlavor.isEifelFlavor -> WelcomeState.WelcomeDownloadAll
            else -> null
        }
    }
}
