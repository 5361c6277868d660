/*
 * Shows the locally stored tours in a list, with one button to download pending tour updates and
 * another to remove every listed tour. The injected factories build two view models in onCreate,
 * where the adapter and the progress receiver are also created, so both exist before onViewCreated
 * wires up the views. Each onResume registers the receiver, reloads the local tours and starts
 * collecting pending downloads; onPause unregisters the receiver. Progress broadcasts redraw a
 * single row, while a finished broadcast reloads the whole list. Adding, removing or replacing
 * tours is always followed by refreshing the empty-state text and both buttons.
 */
package com.quadatec.futurehistory.ui.fragments

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quadatec.futurehistory.R
import com.quadatec.futurehistory.ViewIds
import com.quadatec.futurehistory.content.Tour
import com.quadatec.futurehistory.download.ProgressReceiver
import com.quadatec.futurehistory.ui.activities.TourListActivity
import com.quadatec.futurehistory.ui.views.tourlist.TourListItemAdapter
import com.quadatec.futurehistory.viewmodel.TourDownloadsViewModel
import com.quadatec.futurehistory.viewmodel.TourDownloadsViewModelFactory
import com.quadatec.futurehistory.viewmodel.TourViewModel
import com.quadatec.futurehistory.viewmodel.TourViewModelFactory
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import timber.log.Timber

class TourDownloadsFragment(
    private val tourViewModelFactory: TourViewModelFactory,
    private val tourDownloadsViewModelFactory: TourDownloadsViewModelFactory
) : Fragment(R.layout.fragment_tour_downloads), FilterListener, ProgressReceiver.ProgressListener {

    private lateinit var tourViewModel: TourViewModel
    private lateinit var tourDownloadsViewModel: TourDownloadsViewModel
    private lateinit var tourDownloadBroadcastReceiver: ProgressReceiver
    private lateinit var tourListAdapter: TourListItemAdapter
    /**
     * Set from the host context in onAttach, which runs before onCreate, so the adapter receives
     * the host as its listener when it is built; stays null when the host does not implement
     * FilterListener.
     */
    private var listener: FilterListener? = null

    /**
     * indexOfTour returns -1 for a tour that is not listed, and that case is ignored. For example,
     * tour 7 at row 2 with progress 0.5 calls notifyItemChanged(2, 0.5f), and the payload lets the
     * adapter update only that row.
     */
    private fun updateProgress(tourId: Int, progress: Float) {
        val position = tourListAdapter.indexOfTour(tourId)
        if (position != -1) {
            tourListAdapter.notifyItemChanged(position, progress)
        }
    }

    private fun addTourToList(tour: Tour) {
        tourListAdapter.addTour(tour)
        updateEmptyView()
        updateButtons()
    }

    private fun setupRecyclerView() {
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)

        // requireView throws until the view exists, so this must only run from onViewCreated or
        // later.
        requireView().findViewById<RecyclerView>(ViewIds.tour_downloads_recycler_view).apply {
            layoutManager = LinearLayoutManager(this.context)
            adapter = tourListAdapter
            addItemDecoration(dividerItemDecoration)
        }

        updateEmptyView()
    }

    private fun setupToolbar(view: View) {
        (activity as? TourListActivity)?.initializeToolbar(view)
        requireActivity().title = getString(R.string.tour_downloads_title)
    }

    private fun setupButtons() {
        requireView().findViewById<MaterialButton>(ViewIds.download_all_tours_button).setOnClickListener { startDownloadAll() }
        requireView().findViewById<MaterialButton>(ViewIds.clear_all_tours_button).setOnClickListener { removeAllTours() }
    }

    private fun setupViews(view: View) {
        setupToolbar(view)
        setupRecyclerView()
        setupButtons()
    }

    private fun removeAllTours() {
        // The view lifecycle scope cancels the collection when the view is destroyed; the tours to
        // remove are taken from the adapter once, at launch time.
        viewLifecycleOwner.lifecycleScope.launch {
            tourDownloadsViewModel.removeAllTours(requireContext(), tourListAdapter.getTours()).collectLatest { tour ->
                Timber.d("removeAllTours(), tour: ${tour.id}")
                removeTour(tour.id)
            }
        }
    }

    private fun removeTour(tourId: Int) {
        tourListAdapter.removeTour(tourId)
        updateEmptyView()
        updateButtons()
    }

    private fun startDownloadAll() {
        downloadAllTours()
    }

    private fun updateTourList(tours: List<Tour>) {
        tourListAdapter.setTours(tours)
        updateEmptyView()
        updateButtons()
    }

    private fun updateAllTours() {
        // Runs on the fragment's own lifecycle scope and only resumes while the fragment is at
        // least started. Since onResume calls this, every resume launches a new collection, and
        // each tour it emits is appended to the list.
        lifecycleScope.launchWhenStarted {
            tourDownloadsViewModel.updatePendingTourDownloads(requireContext()).collect { tour ->
                addTourToList(tour)
            }
        }
    }

    private fun updateEmptyView() {
        // The text is visible only when the adapter has zero items.
        requireView().findViewById<TextView>(ViewIds.no_tours_available_text_view).visibility =
            if (tourListAdapter.itemCount == 0) View.VISIBLE
            else View.GONE
    }

    private fun updateButtons() {
        val downloadAllButton = requireView().findViewById<MaterialButton>(ViewIds.download_all_tours_button)
        // The download-all button is shown only when the view model reports an available update,
        // and its label includes the formatted update size.
        downloadAllButton.visibility = if (tourDownloadsViewModel.isUpdateAvailable(tourListAdapter.getTours())) View.VISIBLE else View.GONE
        downloadAllButton.text = getString(R.string.tour_downloads_download_all_tours_with_size_button_text, tourDownloadsViewModel.formatUpdateSize(tourListAdapter.getTours()))
        val clearAllButton = requireView().findViewById<MaterialButton>(ViewIds.clear_all_tours_button)
        // The clear-all button's visibility is decided by shouldPromptUpdate, not by whether the
        // list is empty; its label includes the total formatted size.
        clearAllButton.visibility = if (tourDownloadsViewModel.shouldPromptUpdate(tourListAdapter.getTours())) View.VISIBLE else View.GONE
        clearAllButton.text = getString(R.string.tour_downloads_remove_all_tours_with_size_button_text, tourDownloadsViewModel.formatSize(tourListAdapter.getTours()))
    }

    override fun onProgress(tourId: Int, progress: Float) {
        Timber.d("onProgressChange(tourId: $tourId, progress: $progress)")
        updateProgress(tourId, progress)
    }

    override fun onFinished(tourId: Int, success: Boolean) {
        Timber.d("onTourCached(tourId: $tourId)")
        // The success flag and tour id are not used, so failed and successful downloads both
        // trigger a full reload of the local tours.
        updateTourList(tourViewModel.getLocalTours(requireContext()))
    }

    fun downloadAllTours() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Each tour emitted by the download flow is added to the list, which also refreshes
            // the buttons and the empty text.
            tourDownloadsViewModel.downloadAllTours(requireContext()).collect { tour ->
                Timber.d("downloadAllTours(), tour: ${tour.id}")
                addTourToList(tour)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast gives null instead of throwing when the host does not implement
        // FilterListener.
        listener = context as? FilterListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tourViewModel = ViewModelProvider(this, tourViewModelFactory)[TourViewModel::class.java]
        tourDownloadsViewModel = ViewModelProvider(this, tourDownloadsViewModelFactory)[TourDownloadsViewModel::class.java]
        tourDownloadBroadcastReceiver = ProgressReceiver(this)
        // The adapter starts empty; onResume fills it with the local tours.
        tourListAdapter = TourListItemAdapter(emptyList(), listener)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so progress callbacks only arrive while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(tourDownloadBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            tourDownloadBroadcastReceiver,
            IntentFilter("com.quadatec.futurehistory.service.download")
        )
        updateTourList(tourViewModel.getLocalTours(requireContext()))
        updateEmptyView()
        updateAllTours()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }

    override fun onTourSelected(tour: Tour) {
        // Selections are forwarded to the host, and dropped when no listener is attached.
        listener?.onTourSelected(tour)
    }
}
