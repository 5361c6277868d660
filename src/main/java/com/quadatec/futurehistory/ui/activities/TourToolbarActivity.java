package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.SightCluster;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.data2.SightComparator;
import com.quadatec.futurehistory.data2.SightsManager;
import com.quadatec.futurehistory.download.ProgressReceiver;
import com.quadatec.futurehistory.model.broadcast.BroadcastRole;
import com.quadatec.futurehistory.support.BuildFlavor;
import com.quadatec.futurehistory.viewmodel.TourSelectionViewModel;
import com.quadatec.futurehistory.viewmodel.TourSelectionViewModelFactory;
import com.quadatec.futurehistory.viewmodel.ViewModelDependencies;
import com.quadatec.futurehistory.ui.views.SidebarDrawerLayout;
import com.quadatec.futurehistory.ui.views.SimplePieProgress;
import com.quadatec.futurehistory.ui.views.buttons.ToolbarIconButton;
import com.quadatec.futurehistory.ui.views.PopupMenuHelper;
import com.quadatec.futurehistory.ui.views.tourlist.BaseSightAdapter;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

/**
 * {@link TourToolbarActivity} is a {@link BroadcastActivity} that is capable of showing an
 * active {@link Tour}, as well as its download indicator.
 */
public abstract class TourToolbarActivity extends BroadcastActivity implements
  ProgressReceiver.ProgressListener {
  @NonNull
  private static final String EXTRA_START_OFFLINE = "startOffline";
  @NonNull
  private static final String EXTRA_TOUR_ID = "tourId";
  @NonNull
  public TourSelectionViewModel viewModel;
  @NonNull
  public ToolbarIconButton toursButton;
  @NonNull
  public ToolbarIconButton orderByButton;
  @NonNull
  public ToolbarIconButton filterButton;
  @NonNull
  public View selectedTourContainer;
  @NonNull
  public View noTourContainer;
  @NonNull
  public View selectedTourClose;              /**
   * {@link BroadcastReceiver} used to receive download progress updates while this Activity is
   * active. Updates are forwarded to {@link #onProgress(int, float)}.
   */
  @NonNull
  private final ProgressReceiver downloadReceiver = new ProgressReceiver(this);
  @Nullable
  public SightsManager.SightsListener sightsListener;
  public Boolean startOffline = Boolean.FALSE;
  @NonNull
  public TextView downloadArrow;

  @NonNull
  public SimplePieProgress downloadIndicator;

  private SidebarDrawerLayout drawerLayout;

  @UiThread
  @Nullable
  public Tour getSelectedTour() {
    return viewModel.getSelectedTour().getValue();
  }

  /**
   * Only DISTANCE and TIME are handled. Any other order leaves the sort mode and the button icon
   * unchanged.
   */
  private void observeOrder() {
    viewModel.getOrderBy().observe(this, mode -> {
      if (mode == SightComparator.SortOrder.DISTANCE) {
        getSightsManager().setSortMode(SightComparator.SortOrder.DISTANCE);
        orderByButton.setIcon(getString(R.string.material_icon_navigation));
      } else if (mode == SightComparator.SortOrder.TIME) {
        getSightsManager().setSortMode(SightComparator.SortOrder.TIME);
        orderByButton.setIcon(getString(R.string.material_icon_date_range));
      }
    });
  }

  /**
   * Opens the filter screen to let the user filter {@link Sight}s.
   */
  private void openFilter() {
    // Request code 200 marks results coming back from the filter screen.
    startActivityForResult(FilterActivity.newIntent(this), 200);
    overridePendingTransition(R.animator.activity_slide_in_from_top, R.animator.activity_stay);
  }

  /**
   * Checks whether the passed {@link Intent} has the {@link #EXTRA_START_OFFLINE} extra. If True,
   * removes the extra.
   *
   * @return TRUE if the {@link #EXTRA_START_OFFLINE} extra was specified and its value was TRUE;
   * FALSE otherwise.
   */
  private boolean consumeStartOffline() {
    boolean isStartOffline = false;

    Intent intent = getIntent();

    // The extra is removed, so a second call on the same Intent returns false.
    if (intent.getBooleanExtra(EXTRA_START_OFFLINE, false)) {
      intent.removeExtra(EXTRA_START_OFFLINE);
      isStartOffline = true;
    }

    return isStartOffline;
  }

  /**
   * Updates the main {@link Toolbar} title. Inspects the current execution mode to determine the
   * title to use.
   */
  private void updateTitle() {
    TextView title = findViewById(R.id.toolbar_selected_tour_title);
    CharSequence titleText;

    if (isSingleTourMode()) {
      titleText = formatSingleTourTitle(getSelectedTour());
    } else {
      titleText = formatTourTitle(getSelectedTour());
    }
    // getDimension already returns pixels, so the size is applied as COMPLEX_UNIT_PX. A scaled
    // unit would scale it a second time.
    if (BuildFlavor.isEsocFlavor()) {
      title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
        .getDimension(R.dimen.text_title));
    }

    title.setText(titleText);
  }

  /**
   * Creates an {@link android.content.Intent} that will start the {@link MainActivityMapView}.
   *
   * @param context Application or Activity context used to create the intent.
   * @return {@link Intent} instance.
   */
  public static Intent createMainIntent(Context context) {
    return new Intent(context, MainActivityMapView.class);
  }

  /**
   * Creates an {@link Intent} instance that will start the main screen in a new, cleared task.
   * Sets the {@link #EXTRA_START_OFFLINE} flag so the main screen is opened offline.
   *
   * @param context        Application or Activity context used to create the {@link Intent}.
   * @param isStartOffline If TRUE, sets the {@link #EXTRA_START_OFFLINE} extra in the
   *                       {@link Intent}.
   * @return {@link Intent} instance to start the main screen directly offline.
   */
  public static Intent createOfflineIntent(Context context, boolean isStartOffline) {
    Intent intent = createMainIntent(context);

    intent.putExtra(EXTRA_START_OFFLINE, isStartOffline);
    // CLEAR_TASK only works together with NEW_TASK. With both, the existing task is cleared and
    // the main screen becomes its only Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    return intent;
  }

  /**
   * Creates an {@link Intent} to start the main screen, providing the ID of the
   * {@link Tour} object to be opened initially.
   *
   * @param context Application or Activity context used to create the {@link Intent} instance.
   * @param tourId  ID of the {@link Tour} object to display initially.
   * @return {@link Intent} instance which will open the specified tour.
   */
  public static Intent createTourIntent(Context context, int tourId) {
    Intent intent = createMainIntent(context);

    intent.putExtra(EXTRA_TOUR_ID, tourId);

    return intent;
  }

  /**
   * Formats the title line of a tour into a {@link CharSequence} to be displayed in the
   * {@link Toolbar}.
   *
   * @param newTour {@link Tour} from which to get the title, or NULL if no tour is active.
   * @return {@link CharSequence} to display.
   */
  private CharSequence formatTourTitle(@Nullable Tour newTour) {
    // With no tour the title is an empty string, not null.
    CharSequence result = "";

    if (newTour != null) {
      String fmt = getString(R.string.two_strings_divided_by_pipe, newTour.getTitle(),
          newTour.getUserName());

      result = f.a.a.a.a(fmt);
    }

    return result;
  }

  @NonNull
  private CharSequence formatSingleTourTitle(@Nullable Tour tour) {
    CharSequence result;

    if (tour != null) {
      if (BuildFlavor.isEsocFlavor()) {
        result = tour.getTitle();
      } else {
        String fmt = getString(R.string.single_tour_app_title_tour, tour.getTitle());
        result = f.a.a.a.a(fmt);
      }
    } else {
      // With no selected tour, single-tour mode titles the screen from the first tour, and this
      // method also makes orderByButton visible as a side effect.
      String fmt = getString(R.string.single_tour_app_title_explore, viewModel.getFirstTour()
          .getTitle());
      result = f.a.a.a.a(fmt);

      orderByButton.setVisibility(View.VISIBLE);
    }

    return result;
  }

  /**
   * Inspects this Activity's {@link Intent} to see if a {@link #EXTRA_TOUR_ID} is present and
   * removes the extra.
   *
   * @return Tour ID of the extra if present, or -1 otherwise.
   */
  private int readTourIdExtra() {
    Intent intent = getIntent();
    // Returns -1 when absent. The extra is removed either way, so it is acted on only once.
    int tourId = intent.getIntExtra(EXTRA_TOUR_ID, -1);
    intent.removeExtra(EXTRA_TOUR_ID);

    return tourId;
  }

  private void setupOrderByMenu() {
    orderByButton = findViewById(R.id.toolbar_button_order_by);
    // Wraps the context so the popup takes PopupMenuStyle.
    ContextThemeWrapper contextWrapper = new ContextThemeWrapper(this, R.style.PopupMenuStyle);
    PopupMenu popup = new PopupMenu(contextWrapper, orderByButton);

    popup.getMenuInflater().inflate(R.menu.sight_order_by_popup_menu, popup.getMenu());
    popup.setOnMenuItemClickListener(menuItem -> {
      switch (menuItem.getItemId()) {
        case R.id.order_by_distance_menu_item: {
          menuItem.setChecked(true);
          viewModel.setOrderBy(SightComparator.SortOrder.DISTANCE);
          break;
        }
        case R.id.order_by_time_menu_item: {
          menuItem.setChecked(true);
          viewModel.setOrderBy(SightComparator.SortOrder.TIME);
          break;
        }
      }

      // The click is consumed even for item ids not handled above.
      return true;
    });
    PopupMenuHelper.prepare(popup);
    orderByButton.setOnClickListener(view -> {
      // Position 0 is checked for every order except TIME, which checks position 1. The menu's
      // item order must match this.
      int selectedMenuItem = 0;

      if (viewModel.getOrderBy().getValue() == SightComparator.SortOrder.TIME) {
        selectedMenuItem = 1;
      }

      popup.getMenu().getItem(selectedMenuItem).setChecked(true);
      popup.show();
    });
  }

  public boolean isSingleTourMode() {
    return getFutureHistoryApplication().isSingleTourApp();
  }

  public void showSnackbar(View view, String message) {
    Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
    snackbar.setAction("Action", null);
    snackbar.show();
  }

  public void openSightDetail(final Sight sight, final SightCluster cluster, final
  BaseSightAdapter adapter, boolean pushIfDoubleResume) {
    Intent startIntent = createSightDetailIntent(sight, cluster, adapter);

    // When true, the detail screen is started without a result. Otherwise request code 203 is
    // used.
    if (pushIfDoubleResume) {
      startActivity(startIntent);
    } else {
      startActivityForResult(startIntent, 203);
    }

    overridePendingTransition(R.animator.activity_slide_in_from_right, R.animator.activity_stay);
  }

  public void openTours() {
    openTourList(viewModel.getSelectedTourId());
  }

  @Override
  public void onProgress(int tourId, float downloadPercent) {
    // Progress for tours other than the selected one is ignored. The pie animates to the new value
    // over 500 ms.
    if (tourId == viewModel.getSelectedTourId()) {
      downloadIndicator.animateProgress(downloadPercent, 500L);
      updateDownloadIndicator();
    }
  }

  /**
   * Opens the tour list screen.
   *
   * @param startTourId ID of the tour to open in the list.
   */
  private void openTourList(int startTourId) {
    // Shares request code 202 with openAllTours.
    startActivityForResult(TourListActivity.createIntent(this, startTourId, viewModel
        .getSelectedTourId()), 202);
    overridePendingTransition(R.animator.activity_slide_in_from_top, R.animator.activity_stay);
  }

  /**
   * Opens the all tours list screen.
   */
  public void openAllTours() {
    startActivityForResult(TourListActivity.createDownloadedToursIntent(this), 202);
    overridePendingTransition(R.animator.activity_slide_in_from_top, R.animator.activity_stay);
  }

  public void setSelectedTour(@Nullable Tour newTour) {
    // Null clears the selection rather than selecting nothing.
    if (newTour == null) {
      viewModel.clearSelectedTour();
    } else {
      viewModel.selectTour(newTour);
    }
  }

  public void updateToolbar() {
    // The "no tour" bar only appears in multi-tour mode. Single-tour mode always shows the
    // selected-tour bar and falls back to the first tour.
    if (getSelectedTour() == null && !isSingleTourMode()) {
      orderByButton.setVisibility(View.VISIBLE);
      noTourContainer.setVisibility(View.VISIBLE);
      selectedTourContainer.setVisibility(View.GONE);
      selectedTourClose.setVisibility(View.GONE);
    } else {
      orderByButton.setVisibility(View.GONE);
      noTourContainer.setVisibility(View.GONE);
      selectedTourContainer.setVisibility(View.VISIBLE);

      if (getSelectedTour() != null) {
        selectedTourContainer.setContentDescription(getString(R.string
            .main_toolbar_tour_title_tour_active, getSelectedTour().getTitle()));
      } else if (isSingleTourMode()) {
        String tourTitle = viewModel.getFirstTour().getTitle();
        selectedTourContainer.setContentDescription(getString(R.string
            .main_toolbar_tour_title_single_tour, tourTitle));
      }
      // The close button is never shown in the Esoc flavor.
      if (!BuildFlavor.isEsocFlavor()) {
        selectedTourClose.setVisibility(View.VISIBLE);
      }
      updateDownloadIndicator();
    }

    // Must stay after the visibility changes above. In single-tour mode with no selected tour,
    // updateTitle makes orderByButton visible again, undoing the GONE set above.
    updateTitle();
  }

  @Override
  public void findToolbar() {
    selectedTourContainer = findViewById(R.id.toolbar_container_with_selected_tour);
    noTourContainer = findViewById(R.id.toolbar_container_with_no_selected_tour);
    selectedTourClose = findViewById(R.id.toolbar_selected_tour_close);
    downloadIndicator = findViewById(R.id.toolbar_tour_download_indicator);
    downloadIndicator.setColors(ContextCompat.getColor(this, R.color.primary), ContextCompat
        .getColor(this, R.color.hint_text_on_dark), ContextCompat.getColor(this, R.color
        .secondary_text_on_dark));
    downloadIndicator.setShowCancelable(true);
    downloadArrow = findViewById(R.id.toolbar_tour_download_arrow);
    toursButton = findViewById(R.id.toolbar_button_tours);
    toursButton.setOnClickListener(view -> openTours());
    filterButton = findViewById(R.id.toolbar_button_filter);

    // Only the main flavor offers the filter. Other flavors hide the button.
    if (BuildFlavor.isMainFlavor()) {
      filterButton.setOnClickListener(view -> openFilter());
    } else {
      filterButton.setVisibility(View.GONE);
    }

    // This assigns orderByButton, which observeOrder and updateToolbar use later.
    setupOrderByMenu();

    findViewById(R.id.toolbar_button_menu).setOnClickListener(view -> drawerLayout.openDrawer(Gravity.LEFT));

    if (!BuildFlavor.isEsocFlavor()) {
      selectedTourContainer.setOnClickListener(view -> openTours());
    }
  }

  /**
   * Updates the download arrow and progress indicator {@link View}s based on the state of the
   * current tour.
   */
  public void updateDownloadIndicator() {
    Tour tour;

    // Single-tour mode always reports the first tour's download state, whatever is selected.
    if (isSingleTourMode()) {
      tour = viewModel.getFirstTour();
    } else {
      tour = getSelectedTour();
    }

    if (tour == null) {
      return;
    }

    if (tour.hasSights()) {
      float downloadProgress = tour.getDownloadProgress(getApplicationContext());

      // The pie shows only while progress is below 1 and the tour id is in the downloading set.
      // For example, progress 0.4 with the id missing from the set shows the arrow with the
      // download icon.
      if (downloadProgress < 1 && getSettings().getTourIdsToDownload().contains(tour.getId())) {
        downloadArrow.setVisibility(View.GONE);
        downloadIndicator.setVisibility(View.VISIBLE);
      } else {
        downloadIndicator.setVisibility(View.GONE);

        if (BuildFlavor.isEsocFlavor()) {
          downloadArrow.setVisibility(View.GONE);
        } else {
          downloadArrow.setVisibility(View.VISIBLE);
        }

        // A progress of 1 or more counts as fully downloaded and shows the offline pin.
        if (downloadProgress >= 1) {
          downloadArrow.setText(R.string.material_icon_offline_pin);
        } else {
          downloadArrow.setText(R.string.material_icon_file_download);
        }
      }
    } else {
      // Tours without sights hide only the arrow. The pie's visibility is left as it was.
      downloadArrow.setVisibility(View.GONE);
    }
  }

  /**
   * Overrides the default back button action to close the navigation bar if it is open.
   */
  @Override
  public void onBackPressed() {
    // An open drawer takes the back press, so the screen is not left while the drawer is showing.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * {@link android.app.Activity} entry point. Called when the screen is first created (or
   * recreated).
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    TourSelectionViewModelFactory factory = ViewModelDependencies
        .provideTourSelectionViewModelFactory(getFutureHistoryApplication());

    // Scoped to this Activity, so the same ViewModel survives configuration changes.
    viewModel = new ViewModelProvider(this, factory).get(TourSelectionViewModel.class);
    // Read before the broadcast decision below. The extra is consumed here, so it takes effect
    // only once per Intent.
    startOffline = consumeStartOffline();

    // Broadcasting is not resumed when starting offline.
    Tour tour = viewModel.getTourById(getSettings().getActiveTourId());
    setSelectedTour(tour);

    if (tour != null && !startOffline) {
      BroadcastRole role = getSettings().getBroadcastRole();

      // With no stored role, no broadcast connection is made.
      if (role != null) {
        role.connect(getBroadcastClient());
      }
    }

    if (network.connectivity.util.ConnectivityChecker.isOnline(this)) {
      AppRatingActivity.show(this, getSettings());
    }

    // Sets drawerLayout, which the menu button listener and onBackPressed dereference.
    setupDrawer();
    findToolbar();

    // Must run after findToolbar, because the observer sets the icon on orderByButton.
    observeOrder();
  }

  /**
   * Called when this screen becomes invisible. Unregisters the download receiver.
   */
  @Override
  protected void onPause() {
    super.onPause();

    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
    // Pairs with the registration in onResume, so progress arrives only while this screen is in
    // the foreground.
    manager.unregisterReceiver(downloadReceiver);
  }

  /**
   * Called when this screen is created or becomes visible after being invisible. Refreshes the
   * Tours list and registers the necessary {@link BroadcastReceiver}s.
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes the data before updateToolbar, so the toolbar reflects it.
    refreshTourData();
    updateToolbar();

    // Only local broadcasts with exactly this action reach downloadReceiver.
    IntentFilter filter = new IntentFilter("com.quadatec.futurehistory.service.download");
    LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
    manager.registerReceiver(downloadReceiver, filter);
  }

  /**
   * Refreshes the tour data shown by this screen.
   */
  public abstract void refreshTourData();

  /**
   * Opens the screen that should be shown on first entry.
   */
  public void openInitialScreen() {
    // Read first and unconditionally, so the tour id extra is consumed even when another branch
    // wins.
    int suggestedTourId = readTourIdExtra();
    int activeTourId = getSettings().getActiveTourId();
    // An active tour id of -1 means no tour is active.
    final boolean hasActiveTour = activeTourId != -1;
    // Non-main flavors with no stored region always start on the tour list.
    final boolean alwaysOpenTours = BuildFlavor.isNotMainFlavor() && getSettings()
        .getLastUserBounds() == null;

    // Priority: offline with no active tour, then a suggested tour, then the forced tour list,
    // then explore.
    if (startOffline && !hasActiveTour) {
      openAllTours();
    } else if (suggestedTourId != -1) {
      // A suggested tour ID opens the tour list with that tour.
      openTourList(suggestedTourId);
    } else if (alwaysOpenTours) {
      openTours();
    } else {
      openExplore();
    }
  }

  @Nullable
  public Intent createSightDetailIntent(final Sight sight,
                                        final SightCluster cluster, final BaseSightAdapter
                                            adapter) {
    Intent startIntent;
    // Index of the sight within the adapter. It is used only when a tour is selected.
    int selectedIndex = adapter.indexOfSight(sight.getId());

    if (getSelectedTour() != null) {
      // We already have a tour active, so just open the detail
      // for that tour's adapter's selected index.
      startIntent = SightDetailActivity.createTourIntent(this, getSelectedTour(),
          selectedIndex);
    } else {
      List<Sight> sights = cluster.getPoints();
      int selectedItem = 0;

      // There is no break, so the last matching id wins. If nothing matches, index 0 opens.
      for (int i = 0; i < sights.size(); i++) {
        if (sight.getId() == sights.get(i).getId()) {
          selectedItem = i;
        }
      }

      startIntent = SightDetailActivity.createIntent(this, sights, selectedItem);
    }
    return startIntent;
  }

  /**
   * Sets up the navigation drawer.
   */
  public void setupDrawer() {
    // Must run before any menu click or back press, since both use drawerLayout.
    drawerLayout = findViewById(R.id.drawer_layout);
    drawerLayout.initialize();
  }

  /**
   * Switches the app to the language the drawer's language menu picked.
   *
   * @param languageCode The language code, e.g. "de".
   */
  public abstract void onLanguageSelected(String languageCode);

  /**
   * Opens the explore screen.
   */
  public abstract void openExplore();
}
