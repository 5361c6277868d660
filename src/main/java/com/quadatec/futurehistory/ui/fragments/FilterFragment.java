/*
 * Lets the user narrow the sights of the host activity's SightsManager by year range, categories,
 * media features (audio, video, overlay image) and authors. onViewCreated builds a separate
 * working SightFilter from the manager's current filter, binds the views, fills the checkbox lists
 * from the manager's counts and then wires the listeners. Every control writes into the working
 * filter and calls applyFilters, which has the manager apply it live and then refreshes the
 * activity title, the section summaries, the reset button and an empty-result snackbar. The
 * manager's setFilter is called only from the apply button, which also finishes the activity.
 */
package com.quadatec.futurehistory.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.AppSettings;
import com.quadatec.futurehistory.data2.SightFilter;
import com.quadatec.futurehistory.data2.SightsManager;
import com.quadatec.futurehistory.ui.activities.FilterActivity;
import com.quadatec.futurehistory.ui.views.buttons.FutureFilterCheckBox;
import com.quadatec.futurehistory.ui.views.buttons.ToolbarIconButton;
import com.google.android.material.snackbar.Snackbar;

import de.bjornson.custom.TypefaceTextView;
import de.bjornson.custom.views.WrappingLinesLayout;

import io.apptik.widget.MultiSlider;

import java.util.HashMap;
import java.util.Map;

public class FilterFragment extends Fragment {

    /**
     * Working filter that every control edits; it is passed to the manager on each change and
     * handed back by setFilter on apply.
     */
    private SightFilter filterState;
    /**
     * Label for the area in the title; an empty value makes updateFilterSummaries use the generic
     * within-map-area text instead.
     */
    private String mapLocationName;
    /**
     * True while the current empty result has already shown its snackbar, so it appears once per
     * empty stretch and not on every change.
     */
    private boolean warningShown;
    /**
     * The host FilterActivity's SightsManager, which supplies the counts, the year bounds and the
     * filtered sights list.
     */
    private SightsManager filterStore;

    private ScrollView scrollView;
    private TypefaceTextView yearRangeText;
    private MultiSlider yearSlider;
    private ToolbarIconButton resetButton;
    private WrappingLinesLayout categoriesLayout;
    private WrappingLinesLayout authorsLayout;
    private WrappingLinesLayout functionsLayout;
    private TextView categoriesTitle;
    private TextView authorsTitle;
    private TextView categoriesToggleIcon;
    private TextView authorsToggleIcon;
    private LinearLayout categoriesWrapper;
    private View categoriesToggle;
    private View authorsToggle;
    private Button applyButton;

    /**
     * The name is stored under the same key that onCreate reads, so the fragment must be created
     * through this method or getArguments would be null there.
     */
    public static FilterFragment newInstance(String mapLocationName) {
        FilterFragment fragment = new FilterFragment();
        Bundle args = new Bundle();
        args.putString("customMapLocationName", mapLocationName);
        fragment.setArguments(args);

        return fragment;
    }

    //region ########## Initialization #####

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The empty default sends updateFilterSummaries to the within-map-area text.
        mapLocationName = getArguments().getString("customMapLocationName", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast means the fragment only works when hosted by FilterActivity.
        filterStore = ((FilterActivity) getActivity()).getSightsManager();
        // A new SightFilter object is built from the manager's filter, so the fragment edits its
        // own object rather than filterStore.filter itself.
        filterState = new SightFilter(filterStore.filter);

        ((FilterActivity) getActivity()).onFilterViewCreated();

        // bindViews has to run first because populateFilters, setListeners and
        // updateResetVisibility all use the bound fields.
        bindViews(view);
        populateFilters();
        setListeners();
        updateResetVisibility();
    }

    /**
     * Also called by the reset button, so each section first empties its layout to avoid duplicate
     * boxes. Each checkbox gets its checked state before its listener is set, so building the
     * lists fires no applyFilters.
     */
    private void populateFilters() {
        updateFilterSummaries();
        yearSlider.setMax(filterStore.latestYear());
        yearSlider.setMin(filterStore.earliestYear());
        // Pushes the filter's year bounds onto the thumbs only after min and max are set, so the
        // clamping in syncSliderValues compares against the new range.
        syncSliderValues();

        HashMap<Integer, String> vocabulary = AppSettings.getInstance().vocabularyFor(6);
        // Without vocabulary 6 the method stops here, so the category, function and author
        // sections are not rebuilt at all.
        if (vocabulary == null) {
            return;
        }

        categoriesLayout.removeAllViews();
        HashMap<Integer, Integer> sightsByCategory = filterStore.countByCategory();
        // HashMap iteration order is unspecified, so the order of the category boxes is not
        // guaranteed.
        for (Map.Entry<Integer, Integer> category : sightsByCategory.entrySet()) {
            View categoryBox = createCategoryCheckBox(category.getKey(), category.getValue(), vocabulary);
            // A null result means the id has no entry in the vocabulary and gets no box.
            if (categoryBox != null) {
                categoriesLayout.addView(categoryBox);
            }
        }

        // also show selected categories that have no entries here
        for (int id : filterState.requiredTagIds) {
            // A selected id with no sights here still gets a box with count 0 so it stays visible
            // and can be unchecked; for example, requiredTagIds {3} with no key 3 in the counts
            // adds "3's name (0)".
            if (!sightsByCategory.containsKey(id)) {
                View categoryBox = createCategoryCheckBox(id, 0, vocabulary);
                if (categoryBox != null) {
                    categoriesLayout.addView(categoryBox);
                }
            }
        }

        functionsLayout.removeAllViews();

        FutureFilterCheckBox audio = (FutureFilterCheckBox) View.inflate(getContext(), R.layout.filter_check_box_template, null);
        functionsLayout.addView(audio);
        final int countWithLanguage = filterStore.countWithAudio();
        // Set before the listener so the initial state doesn't trigger applyFilters.
        audio.setChecked(filterState.withAudio);
        audio.setText(getString(R.string.sight_filter_category, getString(R.string.sight_filter_with_audio), countWithLanguage));
        audio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            filterState.withAudio = isChecked;
            applyFilters();
        });
        // The accessibility description repeats the count that the text shows.
        audio.setContentDescription(getString(R.string.sight_filter_audio, countWithLanguage));

        FutureFilterCheckBox video = (FutureFilterCheckBox) View.inflate(getContext(), R.layout.filter_check_box_template, null);
        functionsLayout.addView(video);
        final int countWithMedia = filterStore.countWithVideo();
        video.setChecked(filterState.withVideo);
        video.setText(getString(R.string.sight_filter_category, getString(R.string.sight_filter_with_video), countWithMedia));
        video.setOnCheckedChangeListener((buttonView, isChecked) -> {
            filterState.withVideo = isChecked;
            applyFilters();
        });
        video.setContentDescription(getString(R.string.sight_filter_video, countWithMedia));

        final int countWithImageSlider = filterStore.countWithOverlayImage();
        FutureFilterCheckBox imageSlider = (FutureFilterCheckBox) View.inflate(getContext(), R.layout.filter_check_box_template, null);
        functionsLayout.addView(imageSlider);

        imageSlider.setChecked(filterState.withOverlayImage);
        imageSlider.setText(getString(R.string.sight_filter_category, getString(R.string.sight_filter_with_image_slider), countWithImageSlider));
        imageSlider.setOnCheckedChangeListener((buttonView, isChecked) -> {
            filterState.withOverlayImage = isChecked;
            applyFilters();
        });

        authorsLayout.removeAllViews();
        // The keys from countByAuthor fill authorsLayout; the checked ones are kept in
        // requiredAuthors.
        for (Map.Entry<String, Integer> sightsByAuthor : filterStore.countByAuthor().entrySet()) {
            int count = sightsByAuthor.getValue();
            View authorBox = createAuthorCheckBox(sightsByAuthor.getKey(), count);
            authorsLayout.addView(authorBox);
        }
    }

    private void bindViews(View view) {
        scrollView = view.findViewById(R.id.filter_scrollview);
        resetButton = view.findViewById(R.id.filter_reset);
        yearSlider = view.findViewById(R.id.filter_year_seekbar);
        yearRangeText = view.findViewById(R.id.filter_year_range);
        categoriesLayout = view.findViewById(R.id.filter_categories_layout);
        categoriesWrapper = view.findViewById(R.id.filter_categories_wrapper_layout);
        categoriesToggle = view.findViewById(R.id.filter_categories_toggle);
        categoriesTitle = view.findViewById(R.id.filter_categories_title);
        categoriesToggleIcon = view.findViewById(R.id.filter_categories_toggle_icon);

        authorsToggle = view.findViewById(R.id.filter_authors_toggle);
        authorsLayout = view.findViewById(R.id.filter_authors_layout);
        authorsTitle = view.findViewById(R.id.filter_authors_title);
        authorsToggleIcon = view.findViewById(R.id.filter_authors_toggle_icon);

        functionsLayout = view.findViewById(R.id.filter_functions_layout);

        applyButton = view.findViewById(R.id.filter_button_apply);
    }

    private void setListeners() {
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAndClose();
            }
        });

        yearSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // Thumb 0 is the lower bound and thumb 1 the upper bound.
                if (thumbIndex == 0) {
                    filterState.minYear = value;
                } else {
                    filterState.maxYear = value;
                }
                // syncSliderValues clears a bound that reaches the slider's end, so dragging the
                // high thumb fully right removes the upper limit instead of storing the maximum
                // year.
                syncSliderValues();
                updateYearRangeText();
                applyFilters();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset has to precede populateFilters because the new boxes take their checked
                // state from filterState at creation.
                filterState.reset();

                populateFilters();
                applyFilters();
            }
        });

        categoriesToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Categories expand their wrapper and scroll to the toggle header.
                toggleSection(categoriesWrapper, categoriesToggleIcon, categoriesToggle);
            }
        });
        authorsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For authors, the layout itself is both the section shown or hidden and the
                // scroll target.
                toggleSection(authorsLayout, authorsToggleIcon, authorsLayout);
            }
        });
    }
    //endregion

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start so the manager's sight list, the title and the reset button reflect
        // the working filter again.
        applyFilters();
    }

    //region ########## Filter Logic ########
    private View createCategoryCheckBox(int id, int count, HashMap<Integer, String> vocabulary) {
        // Ids missing from the vocabulary have no label, so no box is made and the caller skips
        // the null.
        if (!vocabulary.containsKey(id)) {
            return null;
        }

        FutureFilterCheckBox category = (FutureFilterCheckBox) View.inflate(getContext(), R.layout.filter_check_box_template, null);
        category.setText(getString(R.string.sight_filter_category, vocabulary.get(id), count));
        category.setClickable(false);

        // Read back by updateCategoryFilters to rebuild requiredTagIds.
        category.filterId = id;
        if (filterState.requiredTagIds.contains(id)) {
            category.setChecked(true);
        }

        // Any change rebuilds the whole set from all boxes rather than toggling one id.
        category.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCategoryFilters();
            }
        });
        category.setClickable(true);
        return category;
    }

    private View createAuthorCheckBox(String authorName, int count) {
        FutureFilterCheckBox author = (FutureFilterCheckBox) View.inflate(getContext(), R.layout.filter_check_box_template, null);
        author.setText(getString(R.string.sight_filter_category, authorName, count));

        author.filterKey = authorName;
        author.setClickable(false);
        if (filterState.requiredAuthors.contains(authorName)) {
            author.setChecked(true);
        }

        author.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateAuthorFilters();
            }
        });
        author.setClickable(true);

        return author;
    }

    /**
     * Starts from an empty set and adds the filterId of each checked box. Ids that had no box
     * because the vocabulary lacks them are dropped on the first change. The cast holds because
     * populateFilters adds only FutureFilterCheckBox children here.
     */
    private void updateCategoryFilters() {
        int childCount = categoriesLayout.getChildCount();

        filterState.requiredTagIds.clear();
        for (int i = 0; i < childCount; i++) {
            FutureFilterCheckBox category = (FutureFilterCheckBox) categoriesLayout.getChildAt(i);
            if (category.isChecked()) {
                filterState.requiredTagIds.add(category.filterId);
            }
        }
        applyFilters();
    }

    /**
     * Same full rebuild as for categories, here into requiredAuthors keyed by filterKey.
     */
    private void updateAuthorFilters() {
        int childCount = authorsLayout.getChildCount();

        filterState.requiredAuthors.clear();
        for (int i = 0; i < childCount; i++) {
            FutureFilterCheckBox author = (FutureFilterCheckBox) authorsLayout.getChildAt(i);
            if (author.isChecked()) {
                filterState.requiredAuthors.add(author.filterKey);
            }
        }
        applyFilters();
    }

    /**
     * The manager is updated first because the summary and warning below read filterStore.sights.
     */
    private void applyFilters() {
        filterStore.applyFilter(filterState);

        updateFilterSummaries();
        updateResetVisibility();
        showNoEntriesWarning();
    }

    private void updateFilterSummaries() {
        // This local shadows the field and falls back to the map-area text when the name is empty.
        String mapLocationName = this.mapLocationName.isEmpty() ?
                getString(R.string.sight_filter_within_map_area) : this.mapLocationName;
        String title;
        // A differing count means some sights are filtered out; for example, 40 of 120 builds the
        // with-filter title from both numbers, while 120 of 120 uses the plain title with the
        // total.
        if (filterStore.sights.size() != filterStore.countAll()) {
            title = getString(R.string.sight_filter_title_with_applied_filter, mapLocationName, String.valueOf(filterStore.countAll()), String.valueOf(filterStore.sights.size()));
        } else {
            title = getString(R.string.sight_filter_title, mapLocationName, String.valueOf(filterStore.countAll()));
        }
        getActivity().setTitle(title);

        // Set when a function or category label is appended; if none is, the no-category text
        // closes the summary.
        boolean hasFilterSelected = false;
        String filterString = getString(R.string.sight_filter_categories);

        if (filterState.withAudio) {
            filterString += " | " + getString(R.string.sight_filter_with_audio);
            hasFilterSelected = true;
        }
        if (filterState.withVideo) {
            filterString += " | " + getString(R.string.sight_filter_with_video);
            hasFilterSelected = true;
        }
        if (filterState.withOverlayImage) {
            filterString += " | " + getString(R.string.sight_filter_with_image_slider);
            hasFilterSelected = true;
        }

        HashMap<Integer, String> categories = AppSettings.getInstance().vocabularyFor(6);
        // Any non-empty selection counts as selected even when none of its ids has a vocabulary
        // name; for example, withAudio plus tag 3 named in the vocabulary gives "categories |
        // audio | name of 3".
        if (categories != null && filterState.requiredTagIds.size() > 0) {
            for (int id : filterState.requiredTagIds) {
                if (categories.containsKey(id)) {
                    filterString += " | " + categories.get(id);
                }
            }
            hasFilterSelected = true;
        }

        if (!hasFilterSelected) {
            filterString += " | " + getString(R.string.sight_filter_no_category_selected);
        }

        categoriesTitle.setText(filterString);

        filterString = getString(R.string.sight_filter_authors);
        // Each selected author is appended after a " | " separator, for example "authors | A | B";
        // an empty set appends the no-author text instead.
        if (filterState.requiredAuthors.size() > 0) {
            for (String author : filterState.requiredAuthors) {
                filterString += " | " + author;
            }
        } else {
            filterString += " | " + getString(R.string.sight_filter_no_author_selected);
        }
        authorsTitle.setText(filterString);
    }

    private void updateResetVisibility() {
        // Shown only while the working filter reports itself active, so the reset button appears
        // once any filter differs from the default.
        if (filterState.isActive()) {
            resetButton.setVisibility(View.VISIBLE);
        } else {
            resetButton.setVisibility(View.GONE);
        }
    }

    /**
     * A bound at or past the slider's end is cleared in the filter and its thumb sits at that end;
     * otherwise the thumb takes the filter value. For example, with a range 1800–2020, maxYear
     * 2020 is cleared and the high thumb goes to 2020, while maxYear 1950 moves the high thumb to
     * 1950.
     */
    private void syncSliderValues() {
        MultiSlider.Thumb lowThumb = yearSlider.getThumb(0);
        MultiSlider.Thumb highThumb = yearSlider.getThumb(1);

        int lowValue = yearSlider.getMin();
        int highValue = yearSlider.getMax();
        if (filterState.maxYear < yearSlider.getMax()) {
            highValue = filterState.maxYear;
        } else {
            filterState.clearMaxValue();
        }
        if (filterState.minYear > yearSlider.getMin()) {
            lowValue = filterState.minYear;
        } else {
            filterState.clearMinValue();
        }
        // Thumbs are moved only when their value differs from the target.
        if (highThumb.getValue() != highValue) {
            highThumb.setValue(highValue);
        }
        if (lowThumb.getValue() != lowValue) {
            lowThumb.setValue(lowValue);
        }
        updateYearRangeText();
    }

    private void updateYearRangeText() {
        MultiSlider.Thumb lowThumb = yearSlider.getThumb(0);
        MultiSlider.Thumb highThumb = yearSlider.getThumb(1);

        // The text is built from the thumbs' values rather than from the filter, so a cleared
        // bound shows as the slider's end year.
        yearRangeText.setText(getString(R.string.sight_filter_year_range, lowThumb.getValue(), highThumb.getValue()));
    }

    private void toggleSection(View contentView, TextView icon, View superview) {
        if (contentView.getVisibility() != View.VISIBLE) {
            contentView.setVisibility(View.VISIBLE);
            icon.setText(R.string.material_icon_expand_less);

            // scroll to the section after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (superview != null) {
                        scrollView.smoothScrollTo(0, (int) superview.getY());
                    }
                }
            }, 100);
        } else {
            contentView.setVisibility(View.GONE);
            icon.setText(R.string.material_icon_expand_more);
        }
    }

    private void applyAndClose() {
        // The only place the working filter is handed back to the manager before the activity
        // closes.
        filterStore.setFilter(filterState);
        getActivity().finish();
    }

    private void showNoEntriesWarning() {
        // The snackbar is anchored on the apply button, and warningShown is cleared once sights
        // reappear, so a later empty result warns again.
        if (filterStore.sights.size() == 0) {
            if (!warningShown) {
                Snackbar retrySnackBar = Snackbar.make(applyButton, getString(R.string.sight_filter_no_entries_warning), Snackbar.LENGTH_LONG);
                retrySnackBar.setAction("Action", null);
                retrySnackBar.show();
                warningShown = true;
            }
        } else {
            warningShown = false;
        }
    }
    //endregion
}
