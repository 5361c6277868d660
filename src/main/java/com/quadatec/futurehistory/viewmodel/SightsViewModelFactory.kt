/*
 * Supplies SightsViewModel instances built around one shared SightsManager.
 */
package com.quadatec.futurehistory.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.quadatec.futurehistory.data2.SightsManager

class SightsViewModelFactory(
    private val sightsManager: SightsManager
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is not consulted, so the cast holds only when callers request SightsViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SightsViewModel(sightsManager) as T
    }
}
