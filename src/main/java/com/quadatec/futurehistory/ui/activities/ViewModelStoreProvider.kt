/*
 * Supplies an activity's view model store as a function, read only when ViewModelLazy first
 * resolves its model.
 */
package com.quadatec.futurehistory.ui.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity): () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
