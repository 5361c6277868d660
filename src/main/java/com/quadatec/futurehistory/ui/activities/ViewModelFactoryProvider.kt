/*
 * Supplies an activity's default view model factory as a function, called lazily as
 * ViewModelLazy's factory producer.
 */
package com.quadatec.futurehistory.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val activity: ComponentActivity): () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
