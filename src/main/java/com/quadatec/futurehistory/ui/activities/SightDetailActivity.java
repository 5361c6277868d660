/*
 * Shows the sights of a list or tour in a pager and keeps the chrome around it in step with the
 * current page: toolbar, bottom menu, optional eye menu, previous/next buttons, counter and video
 * play button. The sight list comes from the intent only while the view model is empty and is then
 * kept by the view model. The view model also holds the collapsed flag that decides whether the
 * chrome is hidden. Menu, drawer and fragment callbacks lead to private open methods, which start
 * other screens for the sight returned by getAudioSource, the pager's current item. Navigation and
 * AR screens report back through onActivityResult under request codes 2 and 1.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.AppPreferences;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.guide.GuideDialogs;
import com.quadatec.futurehistory.guide.GuideTarget;
import com.quadatec.futurehistory.viewmodel.SightsViewModel;
import com.quadatec.futurehistory.viewmodel.SightsViewModelFactory;
import com.quadatec.futurehistory.viewmodel.ViewModelDependencies;
import com.quadatec.futurehistory.support.BuildFlavor;
import com.quadatec.futurehistory.ui.views.SightDetailDrawer;
import com.quadatec.futurehistory.ui.views.sights.EyeMenuView;
import com.quadatec.futurehistory.ui.views.sights.SightDetailBottomMenuView;
import com.quadatec.futurehistory.ui.views.sights.SightDetailFragment;
import com.quadatec.futurehistory.ui.views.sights.SightDetailViewPager;
import com.quadatec.futurehistory.ui.views.tourlist.SightPagerAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.bjornson.custom.TypefaceTextView;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements four listener interfaces so the bottom menu, eye menu, fragment and drawer call
 * straight back into this activity; the audio base class works on whatever getAudioSource returns.
 */
public class SightDetailActivity extends AudioPlayerActivity
        implements SightDetailBottomMenuView.BottomMenuListener,
        EyeMenuView.EyeMenuListener,
        SightDetailFragment.SightDetailFragmentListener,
        SightDetailDrawer.SightActionListener {


    private TypefaceTextView previousButton;
    private TypefaceTextView nextButton;
    private TextView counterView;
    private SightDetailBottomMenuView bottomMenu;
    private SightDetailDrawer detailDrawer;
    private SightDetailViewPager pager;
    private DrawerLayout drawerLayout;
    private EyeMenuView eyeMenu;
    /**
     * Null when opened through createIntent; when set it enables paging and the counter, and it is
     * passed on to the map and navigation screens.
     */
    private Tour selectedTour;
    private AppPreferences preferences;
    private ImageButton playVideoButton;

    private SightsViewModel sightsViewModel;

    private SightPagerAdapter pagerAdapter;

    /**
     * Cleared only around programmatic setCurrentItem calls, for the start position and the AR
     * result, so those page changes rebind audio without stopping it, while user swipes stop
     * playback.
     */
    private boolean stopAudioOnPageChange = true;
    /**
     * Set only when the map onboarding tooltip is built; dismissMapTooltip checks it for null
     * before use.
     */
    private SimpleTooltip mapMenuTooltip;

    /**
     * Taken from the "startPosition" extra, 0 when absent.
     */
    private int startPosition;

    /**
     * When BuildFlavor.isEsocFlavor() is true eyeMenu stays null, which is why every later use of
     * it checks for null.
     */
    private void setupEyeMenu() {
        if (!BuildFlavor.isEsocFlavor()) {
            eyeMenu = findViewById(R.id.eye_menu);

            eyeMenu.init(this);
        }
    }

    private void setupPlayButton() {
        playVideoButton = findViewById(R.id.play_sight_video_button);

        playVideoButton.setOnClickListener(view -> playVideo());
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        detailDrawer = findViewById(R.id.sight_detail_drawer);

        detailDrawer.setListener(this);
    }

    /**
     * Paging is enabled only when a tour was passed in; with paging off, updatePreviousNextButtons
     * hides both arrow buttons.
     */
    private void setupPager() {
        pager = findViewById(R.id.pager);
        pagerAdapter = new SightPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setSights(sightsViewModel.getSights());
        pager.setAdapter(pagerAdapter);
        pager.setPagingEnabled(selectedTour != null);

        previousButton = findViewById(R.id.sight_previous);
        previousButton.setOnClickListener(view -> pager.goToPreviousItem());
        nextButton = findViewById(R.id.sight_next);
        nextButton.setOnClickListener(view -> pager.goToNextItem());
    }

    private boolean hasVideo(Sight sight) {
        return sight.hasVideo(getSettings().getLanguage());
    }

    /**
     * Runs from bindViews when the view model is already collapsed as views are bound, which can
     * happen after recreation because the view model outlives the activity. Sizes and positions
     * are zero before layout, so each listener waits for the first layout pass and then removes
     * itself so it runs once. Example: parent width 1080 and next button left 960 give
     * translationX 120, which moves the button off the right edge.
     */
    private void hideViewsOnLayout() {
        getToolbar().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getToolbar().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        getToolbar().setVisibility(View.INVISIBLE);
                        // Moving up by its own height puts the toolbar fully above the screen.
                        getToolbar().animate().translationY(-getToolbar().getHeight());
                    }
                });

        bottomMenu.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        bottomMenu.setVisibility(View.INVISIBLE);
                        bottomMenu.hide();
                    }
                });

        if (null != eyeMenu) {
            eyeMenu.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            eyeMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            eyeMenu.setVisibility(View.INVISIBLE);
                            eyeMenu.hide();
                        }
                    });
        }

        FloatingActionButton fab = super.getFloatingButton();
        if (fab != null) {
            fab.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            fab.hide();
                        }
                    });
        }

        nextButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        nextButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ConstraintLayout parent = (ConstraintLayout) nextButton.getParent();
                        int remainingDistance = parent.getWidth() - nextButton.getLeft();
                        nextButton.setVisibility(View.INVISIBLE);
                        nextButton.animate().translationX(remainingDistance);
                    }
                });

        previousButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        previousButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        previousButton.setVisibility(View.INVISIBLE);
                        // Shifting left by its right edge puts the button's right side at x 0,
                        // just off screen.
                        previousButton.animate().translationX(-previousButton.getRight());
                    }
                });

        hidePlayButton();
    }

    /**
     * Order matters: counterView and bottomMenu must exist before the pager's first showSight, and
     * setupPager reads sights from the view model. The play button must also be found first,
     * because updatePlayButton uses it.
     */
    private void bindViews() {
        counterView = findViewById(R.id.sight_counter);
        updateCounterVisibility();
        setupBottomMenu();
        setupPager();
        setupDrawer();

        setupEyeMenu();
        setupPlayButton();

        // The listener is added before setCurrentItem below, so a non-zero start position goes
        // through onPageSelected and showSight.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The chrome is refreshed first, then bindAudio points the player at the new
                // current sight; playback is stopped only when the change did not come from code.
                showSight(position);
                SightDetailActivity.super.bindAudio();
                if (stopAudioOnPageChange) {
                    SightDetailActivity.super.stopAudio();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // 0: idle, 1: dragging
                if (state == 0) {
                    updatePlayButton(getAudioSource());
                } else if (state == 1) {
                    hidePlayButton();
                }
            }
        });
        // The pager already starts on item 0, so selecting it would not count as a change and
        // showSight is called directly; any other start goes through the listener with audio kept.
        if (startPosition == 0) {
            showSight(startPosition);
        } else {
            stopAudioOnPageChange = false;
            pager.setCurrentItem(startPosition);
            stopAudioOnPageChange = true;
        }

        if (sightsViewModel.isCollapsed()) {
            hideViewsOnLayout();
        }
    }

    /**
     * The list is copied into an ArrayList because the extra must be Serializable; no tour is
     * passed, so paging and the counter stay off.
     */
    public static Intent createIntent(Context context, List<Sight> sights, int startPosition) {
        Intent intent = new Intent(context, SightDetailActivity.class);
        intent.putExtra("sights", new ArrayList<>(sights));
        intent.putExtra("startPosition", startPosition);
        return intent;
    }

    /**
     * Same as createIntent plus the tour, and the position indexes into tour.getSights().
     */
    public static Intent createTourIntent(Context context, Tour tour, int position) {
        Intent intent = new Intent(context, SightDetailActivity.class);
        intent.putExtra("sights", new ArrayList<>(tour.getSights()));
        intent.putExtra("startPosition", position);
        intent.putExtra("selectedTour", tour);

        return intent;
    }

    private void toggleAudioPlayback() {
        super.playAudio();
    }

    /**
     * Resetting the shown flag to false lets a later showMapMenuOnboarding call build the tooltip
     * again.
     */
    private void dismissMapTooltip() {
        if (null != mapMenuTooltip && mapMenuTooltip.isShowing()) {
            mapMenuTooltip.dismiss();
            preferences.setHasShownOnBoardingMapMenuItem(false);
        }
    }

    /**
     * Visible only inside a tour with at least two sights; a one-sight tour or a plain list gives
     * GONE.
     */
    private void updateCounterVisibility() {
        boolean isVisible = selectedTour != null && sightsViewModel.getSights().size() > 1;
        counterView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The shared text appends the current sight's id to a fixed address and goes out through
     * ACTION_SEND as plain text.
     */
    private void shareSight() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Jetzt schau' dir das mal an: https://www.tourguide.example/de/node/"+getAudioSource().getId());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    private void openMap() {
        Intent intent = SightMapActivity.createIntent(this, getAudioSource(), selectedTour);
        // The existing flags are kept, and NO_HISTORY drops the map screen from the back stack
        // once it is left.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    private void showEyeMenuOnboarding() {
        // The flag is stored before showing, so the guide appears only once even if it is
        // dismissed early; its dismissal chains into the map onboarding.
        preferences.setHasShownOnBoardingEyeMenu(true);
        GuideTarget guideTarget = new GuideTarget(
                eyeMenu.getEyeMenuButton(),
                getString(R.string.onboarding_sight_detail_eye_menu),
                Gravity.TOP
        );

        GuideDialogs.showGuide(this, guideTarget, dialogInterface -> showMapMenuOnboarding());
    }


    private void showMapMenuOnboarding() {
        // Acts only while the bottom menu is shown, since the tooltip anchors to its map item;
        // onShown and onCollapse call this again later.
        if (bottomMenu.isMenuShown()) {
            // if map tooltip was already shown once, don't do it again
            if (preferences.hasShownOnBoardingMapMenuItem()) {
                return;
            }
            // otherwise remember that it has been shown
            preferences.setHasShownOnBoardingMapMenuItem(true);

            GuideTarget guideTarget = new GuideTarget(
                    bottomMenu.getMapMenuItem(),
                    getString(R.string.onboarding_sight_detail_map_menu_item),
                    Gravity.TOP
            );

            mapMenuTooltip = GuideDialogs.buildInfoDialog(this, guideTarget, null);
            mapMenuTooltip.show();
        }
    }

    /**
     * Shows at most once per sight id, because the flag is stored before the dialog appears; it is
     * skipped without an eye menu or without a video in the settings language.
     */
    private void showVideoDialog() {
        // Works only when the eye menu exists
        if (eyeMenu == null) {
            return;
        }

        Sight sight = getAudioSource();
        if (getSettings().hasShownVideoInfo(sight.getId())) {
            return;
        }

        if (!sight.hasVideo(getSettings().getLanguage())) {
            return;
        }

        getSettings().setHasShownVideoInfo(sight.getId(), true);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        builder.setTitle(R.string.sight_detail_video_dialog_title);
        builder.setMessage(
                f.a.a.a.a(getString(R.string.sight_detail_video_dialog_message))
        );
        builder.setPositiveButton(R.string.sight_detail_video_button_start, (dialogInterface, i) -> {
            playVideo();
        });
        builder.setNegativeButton(R.string.sight_detail_video_button_later, (dialogInterface, i) -> {

        });
        // Not cancelable, so the user has to pick start or later; later only closes the dialog.
        builder.setCancelable(false);

        builder.create().show();
    }

    private void openInfo() {
        startActivity(SightInfoActivity.createIntent(this, getAudioSource()));
    }

    private void openText() {
        startActivity(SightTextActivity.createIntent(this, getAudioSource()));
    }

    /**
     * Reverses collapseLayout. Arrow visibility is recomputed before the translations reset to 0,
     * so arrows without a neighbour stay GONE.
     */
    private void restoreViews() {
        super.showToolbar();
        bottomMenu.show();
        if (eyeMenu != null) {
            eyeMenu.show();
        }
        super.showButtonIfConnected();
        updatePreviousNextButtons();
        nextButton.animate().translationX(0);
        previousButton.animate().translationX(0);
        updatePlayButton(getAudioSource());
    }

    /**
     * The sight's orientation picks which AR screen opens; request code 1 lets onActivityResult
     * jump to a sight chosen there.
     */
    private void openAugmentedReality() {
        ArrayList<Sight> sights = sightsViewModel.getSightsInGroup(getAudioSource());
        Intent intent = getAudioSource().isLandscape()
                ? AugmentedRealityActivityLandscape.newIntent(this, getAudioSource(), sights)
                : AugmentedRealityActivity.newIntent(this, getAudioSource(), sights);
        startActivityForResult(intent, 1);
    }

    private void openExtendedAr() {
        Intent extendedArIntent = AugmentedRealityExtendedActivity.createIntent(
                this, getAudioSource());
        startActivity(extendedArIntent);
    }

    /**
     * Request code 2 is handled in onActivityResult: success starts onboarding, and cancelling may
     * finish this screen.
     */
    private void openNavigation() {
        Intent navigationIntent = NavigationActivity.createIntent(this, getAudioSource());
        NavigationActivity.putTourExtras(navigationIntent, selectedTour);
        startActivityForResult(navigationIntent, 2);
    }

    private void startOnboarding() {
        // The eye menu guide comes first only if it has not been shown and the eye menu exists;
        // its dismissal then leads to the map guide.
        if (!preferences.hasShownOnBoardingEyeMenu() && eyeMenu != null) {
            showEyeMenuOnboarding();
        } else {
            showMapMenuOnboarding();
        }
    }

    /*
     * Opens video depending on if source is in ar-activation or not
     */
    private void playVideo() {
        Intent intent = getAudioSource().isVideoArMode() ?
                AugmentedRealityExtendedActivity.createIntent(this, getAudioSource()) :
                VideoPlayerActivity.newIntent(this, getAudioSource());
        startActivity(intent);
    }

    private void openZoom() {
        startActivity(SightZoomActivity.createIntent(this, getAudioSource()));
    }

    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(detailDrawer)) {
            drawerLayout.closeDrawer(detailDrawer);
        } else {
            drawerLayout.openDrawer(detailDrawer);
        }
    }

    /**
     * Audio availability uses the language the sights manager picks for this sight, while video
     * checks use the settings language.
     */
    private void updateAudioButton(int position) {
        Sight sight = pagerAdapter.getSight(position);
        boolean isAudioActive = sight.hasAudio(getSightsManager().languageFor(sight));
        bottomMenu.setAudioButtonVisible(isAudioActive);
    }

    private void updateEyeMenu(int position) {
        Sight sight = pagerAdapter.getSight(position);
        if (eyeMenu != null) {
            if (sight.hasVideo(getSettings().getLanguage())) {
                eyeMenu.showVideoButtons();
            } else {
                eyeMenu.hideVideoButtons();
            }
        }
    }

    private void updatePreviousNextButtons() {
        // A result of -1 means there is no neighbour; for example, on the first tour page previous
        // is GONE and next is VISIBLE.
        if (pager.isPagingEnabled() && pager.getPreviousItem() != -1) {
            previousButton.setVisibility(View.VISIBLE);
        } else {
            previousButton.setVisibility(View.GONE);
        }
        if (pager.isPagingEnabled() && pager.getNextItem() != -1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * The position is zero-based and shown one-based: position 2 of 5 pages formats as 3 and 5
     * into the counter string.
     */
    private void updateCounter(int position) {
        String counterText = getString(R.string.sight_detail_title_counter,
                position + 1,
                pagerAdapter.getCount()
        );
        counterView.setText(counterText);
    }

    private void updateTitle(int position) {
        setTitle(pagerAdapter.getSight(position).displayTitleFor(this, getSightsManager()));
    }

    private void updateVideoButton(int position) {
        updatePlayButton(pagerAdapter.getSight(position));
    }

    private void updatePlayButton(Sight sight) {
        // The button shows only if the sight has a video in the settings language, the layout is
        // not collapsed and there is no overlay image.
        if (!hasVideo(sight) || sightsViewModel.isCollapsed() || sight.hasOverlayImage()) {
            playVideoButton.setVisibility(View.GONE);
        } else {
            playVideoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * showVideoDialog reads the sight from the pager's current item, not from position, so it
     * relies on the pager already being on that page.
     */
    private void showSight(int position) {
        updateTitle(position);
        updateCounter(position);
        updatePreviousNextButtons();
        updateAudioButton(position);
        updateBottomMenu(position);
        updateEyeMenu(position);
        showVideoDialog();
        updateVideoButton(position);
    }

    private void updateBottomMenu(int position) {
        Sight sight = pagerAdapter.getSight(position);
        bottomMenu.setVideoButtonVisible(hasVideo(sight));
    }

    /**
     * The view model keeps the collapsed-mode flag: enabling hides the chrome,
     * and disabling restores it. Nothing happens while the eye menu is expanded.
     */
    private void enableEyeMenu() {
        if (eyeMenu != null && eyeMenu.isExpanded()) {
            return;
        }
        sightsViewModel.setCollapsed(true);

        collapseLayout();
    }

    /**
     * Unlike enableEyeMenu, this leaves the collapsed flag unset, so restoreLayoutIfNotEyeMenu can
     * bring the chrome back after zooming out.
     */
    private void collapseAll() {
        collapseLayout();
    }

    private void disableEyeMenu() {
        sightsViewModel.setCollapsed(false);

        restoreViews();
    }

    /**
     * A collapse the user chose by tapping wins: zooming out then leaves the chrome hidden.
     */
    private void restoreLayoutIfNotEyeMenu() {
        if (sightsViewModel.isCollapsed()) {
            return;
        }
        restoreViews();
    }

    private void hidePlayButton() {
        playVideoButton.setVisibility(View.GONE);
    }

    /*
     * Collapses the toolbar, the menus and the navigation buttons
     */
    private void collapseLayout() {
        dismissMapTooltip();
        super.hideToolbar();
        bottomMenu.hide();
        if (eyeMenu != null) {
            eyeMenu.hide();
        }
        super.hideButton();

        // The offset is the toolbar width minus the next button's left edge, e.g. 1080 − 960 = 120
        // px.
        int remainingDistance = getToolbar().getWidth() - nextButton.getLeft();
        nextButton.animate().translationX(remainingDistance);
        previousButton.animate().translationX(-previousButton.getRight());
        hidePlayButton();
    }

    private void setupBottomMenu() {
        bottomMenu = findViewById(R.id.sight_detail_bottom_menu);
        bottomMenu.setListener(this);
    }

    @Override
    public void onExpand() {
        dismissMapTooltip();
    }

    @Override
    public void onCollapse() {
        showMapMenuOnboarding();
    }

    @Override
    public void onImageZoomOut() {
        restoreLayoutIfNotEyeMenu();
    }

    @Override
    public void onImageZoomIn() {
        collapseAll();
    }

    @Override
    public void onArRequested() {
        openAugmentedReality();
    }

    @Override
    public void onZoomRequested() {
        openZoom();
    }

    /**
     * Every open method and the audio base class read the current sight from here, so all of them
     * follow the page on screen.
     */
    @Override
    public Sight getAudioSource() {
        return pager.getCurrentSightVo();
    }

    /*
     * Stringent eye menu functional modes.
     */
    @Override
    public void onContentClick() {
        // Each content tap flips between collapsed and full chrome.
        if (sightsViewModel.isCollapsed()) {
            disableEyeMenu();
        } else {
            enableEyeMenu();
        }
    }

    @Override
    public void onActionSelected(int resource) {

        // Ids not listed do nothing, but the drawer is still closed afterwards.
        switch (resource) {
            case R.id.sight_detail_menu_directions: openNavigation(); break;
            case R.id.sight_detail_menu_info: openInfo(); break;
            case R.id.sight_detail_tmp_ar_extension: openExtendedAr(); break;
            case R.id.sight_detail_menu_augmented_reality: openAugmentedReality(); break;
            case R.id.sight_detail_menu_share: shareSight(); break;
        }
        drawerLayout.closeDrawers();
    }

    @Override
    public void hidePlayer() {
        super.hidePlayer();
        setAudioActivated(super.isAudioActive());

        // The menus return only when the user has not collapsed the layout.
        if (!sightsViewModel.isCollapsed()) {
            if (eyeMenu != null) {
                eyeMenu.show();
            }
            bottomMenu.show();
        }
    }

    @Override
    public void onAudioClick() {
        toggleAudioPlayback();
    }

    @Override
    public void onVideoClick() {
        playVideo();
    }

    @Override
    public void onShown() {
        showMapMenuOnboarding();
    }

    /**
     * The menus are hidden before the base class toggles the player; hidePlayer and stopAudio
     * bring them back.
     */
    @Override
    public void togglePlayer() {
        if (eyeMenu != null) {
            eyeMenu.hide();
        }
        bottomMenu.hide();
        super.togglePlayer();
    }

    /**
     * The page listener calls the base version directly, so a page change skips this button reset
     * and the menu handling.
     */
    @Override
    public void stopAudio() {
        super.stopAudio();
        setAudioActivated(false);
        if (!sightsViewModel.isCollapsed()) {
            if (eyeMenu != null) {
                eyeMenu.show();
            }
            bottomMenu.show();
        }
    }

    @Override
    public void onVideoRequested() {
        playVideo();
    }

    public void setAudioActivated(boolean value) {
        bottomMenu.setAudioButtonActivated(value);
    }

    @Override
    public void onMapClick() {
        openMap();
    }

    @Override
    public void onZoomInClick() {
        openZoom();
    }

    @Override
    public void onTextClick() {
        openText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 comes from openNavigation; a cancel finishes this screen only when the launching
        // intent asked for that with "backPressLeadsToMainActivity".
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                startOnboarding();

            } else if (resultCode == RESULT_CANCELED && getIntent() != null && getIntent().getBooleanExtra("backPressLeadsToMainActivity", false)) {
                finish();
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Code 1 comes from openAugmentedReality, and its result carries the chosen sight;
                // ids are compared so an unchanged sight does not move the pager.
                Sight sight = (Sight) data.getSerializableExtra("sight");
                boolean newSightSelected = getAudioSource().getId() != sight.getId();
                if (newSightSelected) {
                    // The adapter finds the returned sight's page, and audio is kept while jumping
                    // there.
                    int position = ((SightPagerAdapter) pager.getAdapter()).indexOfSight(sight);
                    stopAudioOnPageChange = false;
                    pager.setCurrentItem(position);
                    stopAudioOnPageChange = true;
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then collapses an expanded eye menu, and only then
        // finishes with the current sight as the result.
        if (drawerLayout.isDrawerOpen(detailDrawer)) {
            drawerLayout.closeDrawer(detailDrawer);
        } else if (eyeMenu != null && eyeMenu.isExpanded()) {
            eyeMenu.collapse();
        } else {
            Intent intent = new Intent();
            intent.putExtra("currentSight", getAudioSource());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sight_detail);
        super.onCreate(savedInstanceState);
        preferences = new AppPreferences(getApplicationContext());
        Intent intent = getIntent();
        startPosition = intent.getIntExtra("startPosition", 0);
        selectedTour = (Tour) getIntent().getSerializableExtra("selectedTour");
        SightsViewModelFactory factory = ViewModelDependencies.provideSightsViewModelFactory(getFutureHistoryApplication());
        sightsViewModel = new ViewModelProvider(this, factory).get(SightsViewModel.class);
        // The view model survives recreation, so the intent's list is used only the first time and
        // the kept list is not replaced.
        if (sightsViewModel.getSights().isEmpty()) {
            List<Sight> sights = (List<Sight>) intent.getSerializableExtra("sights");
            sightsViewModel.setSights(sights);
        }

        bindViews();
        if (getIntent().getBooleanExtra("startNavigation", false)) {
            // The extra is removed so later reads of this intent do not ask for navigation again;
            // onboarding then waits for the navigation result.
            intent.removeExtra("startNavigation");
            openNavigation();
        } else {
            startOnboarding();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Syncs the audio button with the base class's playback state, which may have changed
        // while another screen was in front.
        setAudioActivated(super.isAudioActive());
    }

    @Override
    public void onMoreClick() {
        toggleDrawer();
    }

}
