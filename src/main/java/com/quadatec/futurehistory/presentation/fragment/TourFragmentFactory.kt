/*
 * Builds tour screen fragments with their constructor dependencies, which the default
 * FragmentFactory cannot supply because it only calls no-argument constructors. The
 * FragmentManager calls instantiate with a fully qualified class name, both on first creation and
 * when recreating fragments from saved state. The factory matches that name and passes in the view
 * model factories and preferences it was built with.
 */
package com.quadatec.futurehistory.presentation.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.quadatec.futurehistory.data2.AppPreferences
import com.quadatec.futurehistory.viewmodel.TourDownloadsViewModelFactory
import com.quadatec.futurehistory.viewmodel.TourViewModelFactory
import com.quadatec.futurehistory.ui.fragments.TourDetailFragment
import com.quadatec.futurehistory.ui.fragments.TourDownloadsFragment
import com.quadatec.futurehistory.ui.fragments.TourGridFragment
import com.quadatec.futurehistory.ui.fragments.TourListFragment

class TourFragmentFactory(
    private val tourViewModelFactory: TourViewModelFactory,
    private val tourDownloadsViewModelFactory: TourDownloadsViewModelFactory,
    private val settings: AppPreferences
) : FragmentFactory() {
    /**
     * Any other class name falls through to the base implementation, so a new fragment type that
     * takes constructor arguments needs its own branch here.
     */
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
        when (className) {
            TourDetailFragment::class.java.name ->
                TourDetailFragment(tourViewModelFactory, settings)
            TourDownloadsFragment::class.java.name ->
                TourDownloadsFragment(tourViewModelFactory, tourDownloadsViewModelFactory)
            TourGridFragment::class.java.name ->
                TourGridFragment(tourViewModelFactory)
            TourListFragment::class.java.name ->
                TourListFragment(tourViewModelFactory, settings)
            else -> super.instantiate(classLoader, className)
        }
}
