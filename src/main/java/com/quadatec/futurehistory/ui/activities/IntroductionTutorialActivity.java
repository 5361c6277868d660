package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.AppPreferences;
import com.quadatec.futurehistory.ui.tutorial.PagerIndicator;
import com.quadatec.futurehistory.ui.tutorial.TutorialPageFragment;
import com.quadatec.futurehistory.ui.tutorial.TutorialPageTransformer;
import com.google.android.material.button.MaterialButton;

/**
 * Walks through the tutorial pages of the scenario passed as the "scenarioType" extra. The pager
 * holds one more item than there are pages, and reaching that trailing item closes the tutorial.
 */
public class IntroductionTutorialActivity extends BaseActivity {
    private MaterialButton skipOrDoneButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ViewPager pager;

    private TutorialContent content;

    public enum ScenarioType {
        WITH_DEEPLINK_UNPAID_TOUR,
        WITH_DEEPLINK_PAID_TOUR,
        WITHOUT_DEEPLINK
    }

    /**
     * Holds the titles, descriptions and images of the tutorial pages for a scenario.
     */
    private class TutorialContent {
        private final TypedArray images;
        private final CharSequence[] titles;
        private final CharSequence[] descriptions;
        private final ScenarioType scenarioType;

        /**
         * Both null and an unmatched value fail all three checks and end in the RuntimeException
         * below, so the activity cannot start without a scenario.
         */
        TutorialContent(final ScenarioType scenarioType) {
            this.scenarioType = scenarioType;
            if (scenarioType == ScenarioType.WITH_DEEPLINK_UNPAID_TOUR
                    || scenarioType == ScenarioType.WITH_DEEPLINK_PAID_TOUR) {
                this.titles = getResources()
                        .getTextArray(R.array.intro_tutorial_scenario_a_b_titles);
                this.descriptions = getResources()
                        .getTextArray(R.array.intro_tutorial_scenario_a_b_descriptions);
                this.images = getResources()
                        .obtainTypedArray(R.array.intro_tutorial_scenario_a_b_images);
            } else if (scenarioType == ScenarioType.WITHOUT_DEEPLINK) {
                this.titles = getResources()
                        .getTextArray(R.array.intro_tutorial_scenario_c_titles);
                this.descriptions = getResources()
                        .getTextArray(R.array.intro_tutorial_scenario_c_descriptions);
                this.images = getResources()
                        .obtainTypedArray(R.array.intro_tutorial_scenario_c_images);
            } else {
                throw new RuntimeException("Scenario type is not supported.");
            }
        }

        /**
         * The image array decides the page count. The title and description arrays need at least
         * as many entries, or the adapter indexes past their end.
         */
        int getPageCount() {
            return images.length();
        }

        CharSequence[] getTitles() {
            return this.titles;
        }

        CharSequence[] getDescriptions() {
            return this.descriptions;
        }

        TypedArray getImages() {
            return this.images;
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the first page closes the tutorial the same way the skip button does, not
        // through the default back handling.
        if (pager.getCurrentItem() == 0) {
            finishTutorial();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_introduction_tutorial);

        setUpViews();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        applyFullscreenFlags();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pages read their images from this array until the screen goes.
        content.getImages().recycle();
    }

    /**
     * Starts the welcome screen if the scenario and the intent extra ask for it
     * and finally finishes this activity.
     */
    private void finishTutorial() {
        // Without the extra the welcome screen is started, since the default is true.
        final boolean shouldStartAppAfterTutorial = getIntent().getBooleanExtra(
                "shouldStartAppAfterTutorial",
                true
        );

        // Only WITHOUT_DEEPLINK honours the flag.
        if (content.scenarioType == ScenarioType.WITHOUT_DEEPLINK) {
            if (shouldStartAppAfterTutorial) {
                startWelcomeActivity();
            }
        } else if (content.scenarioType == ScenarioType.WITH_DEEPLINK_UNPAID_TOUR) {
            // The deeplink scenarios ignore the "shouldStartAppAfterTutorial" intent extra.
        } else if (content.scenarioType == ScenarioType.WITH_DEEPLINK_PAID_TOUR) {
        }

        finish();
    }

    /**
     * Checks whether there is a next page that the user can navigate to.
     */
    private boolean hasNextPage() {
        // getCount() is page count + 1, so this means current < pageCount - 1. With 4 pages (5 items),
        // next moves forward from positions 0 to 2, and on position 3, the last real page, it
        // finishes.
        return pager.getCurrentItem() < pager.getAdapter().getCount() - 2;
    }

    /**
     * Checks whether there is a previous page that the user can navigate to.
     */
    private boolean hasPreviousPage() {
        return pager.getCurrentItem() > 0;
    }

    private void setUpViews() {
        // getSerializableExtra returns null when the extra is absent, which TutorialContent
        // rejects with an exception.
        final ScenarioType scenarioType = (ScenarioType) getIntent()
                .getSerializableExtra("scenarioType");

        content = new TutorialContent(scenarioType);

        pager = findViewById(R.id.pager);
        final TutorialPagerAdapter tutorialPagerAdapter =
                new TutorialPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(tutorialPagerAdapter);
        pager.setPageTransformer(true, new TutorialPageTransformer());

        final PagerIndicator indicator = findViewById(R.id.tutorial_slide_indicator);
        // The indicator counts only the real pages, not the trailing empty item.
        indicator.setCount(content.getPageCount());
        pager.addOnPageChangeListener(indicator);

        skipOrDoneButton = findViewById(R.id.tutorial_skip_or_done_button);
        skipOrDoneButton.setOnClickListener(v -> finishTutorial());

        nextButton = findViewById(R.id.tutorial_pager_next_button);
        nextButton.setOnClickListener(v -> goToNextPage());

        previousButton = findViewById(R.id.tutorial_pager_previous_button);
        previousButton.setOnClickListener(v -> goToPreviousPage());

        // Sets the first-page state directly, because the listener is registered only on the next
        // line.
        updateControls(0);
        indicator.setPageSelectedListener(this::updateControls);
    }

    /**
     * @param context           provides context for building the intent
     * @param scenarioType      configures the appearance of the tutorial
     * @param shouldStartApp    if @true the welcome screen will be started after closing the tutorial
     * @return the proper {@link Intent} to start this activity
     */
    public static Intent createIntent(
            final Context context,
            final ScenarioType scenarioType,
            final boolean shouldStartApp
    ) {
        final Intent intent = new Intent(context, IntroductionTutorialActivity.class);
        intent.putExtra("scenarioType", scenarioType);
        intent.putExtra("shouldStartAppAfterTutorial", shouldStartApp);

        // The main tutorial is marked finished when the intent is built, before any page is shown.
        // A context that is not a BaseActivity leaves the preference untouched.
        if (context instanceof BaseActivity) {
            final AppPreferences settings = ((BaseActivity) context).getSettings();
            if (!settings.hasFinishedMainTutorial()) {
                settings.setHasFinishedMainTutorial(true);
            }
        }

        return intent;
    }

    /**
     * Starts the welcome screen.
     */
    private void startWelcomeActivity() {
        startActivity(WelcomeActivity.createIntent(this));
    }

    /**
     * Navigates one position forward or finishes the activity.
     */
    private void goToNextPage() {
        if (hasNextPage()) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            finishTutorial();
        }
    }

    /**
     * Navigates one position backwards if possible.
     */
    private void goToPreviousPage() {
        if (hasPreviousPage()) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    /**
     * Makes the proper controls visible or invisible and
     * changes text and content description of the control buttons according
     * to the current pager position.
     *
     * @param pagerPosition the currently selected item of the view pager
     */
    private void updateControls(final int pagerPosition) {
        // Swiping onto the trailing empty item closes the tutorial. Returning skips the control
        // updates for a page without content.
        if (pagerPosition == content.getPageCount()) {
            finishTutorial();
            return;
        }

        // With 4 pages, position 3 is the last real page and shows the finish text.
        final boolean isDone = pagerPosition == content.getPageCount() - 1;

        if (isDone) {
            skipOrDoneButton.setText(getString(R.string.intro_tutorial_finish_button_text));
            skipOrDoneButton.setContentDescription(getString(
                    R.string.introduction_tutorial_completed
            ));
            nextButton.setContentDescription(getString(R.string.introduction_tutorial_completed));
        } else {
            skipOrDoneButton.setText(getString(R.string.intro_tutorial_skip_button_text));
            skipOrDoneButton.setContentDescription(getString(R.string.introduction_tutorial_skip));
            nextButton.setContentDescription(getString(R.string.introduction_tutorial_next_page));
        }

        final boolean isFirstPage = pagerPosition == 0;
        if (isFirstPage) {
            previousButton.setVisibility(View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
    }

    private class TutorialPagerAdapter extends FragmentPagerAdapter {
        TutorialPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            final String title;
            final String description;
            final int imageResId;

            // Positions at or past the page count produce the empty closing page. -1 is also what
            // getResourceId returns when an entry is not a resource.
            if (position < content.getPageCount()) {
                title = content.getTitles()[position].toString();
                description = content.getDescriptions()[position].toString();
                imageResId = content.getImages().getResourceId(position, -1);
            } else {
                title = "";
                description = "";
                imageResId = -1;
            }

            return TutorialPageFragment.newInstance(
                    title,
                    description,
                    imageResId
            );
        }

        @Override
        public int getCount() {
            return content.getPageCount() + 1; // an extra empty page; selecting it finishes the tutorial
        }
    }
}
