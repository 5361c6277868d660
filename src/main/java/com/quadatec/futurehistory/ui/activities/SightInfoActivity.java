/*
 * Shows details of the one sight passed in the intent: teaser, author, categories, tags, license,
 * and the author, license and source of the base image and, if present, the overlay image.
 * Category, tag and license names are looked up by id in vocabularies from AppSettings and joined
 * into HTML, with a link for each of three known license names. The HTML goes through f.a.a.a.a,
 * whose Spanned result is set on the text views. Link movement on those views makes the links
 * tappable.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.AppSettings;
import com.quadatec.futurehistory.content.Sight;

import java.util.HashMap;
import java.util.List;

/**
 * getAudioSource returns the sight from the intent, so the audio base class plays that sight.
 */
public class SightInfoActivity extends AudioPlayerActivity {

    private Sight sight;

    /**
     * The overlay section is hidden when there is no overlay image, and its source row and title
     * are hidden when the overlay source name is empty.
     */
    private void bindViews() {
        super.setupToolbarTitle(sight.displayTitleFor(this, getSightsManager()));

        String language = getSightsManager().languageFor(sight);
        Spanned teaser = f.a.a.a.a(sight.getTeaser(language));
        ((TextView) findViewById(R.id.sight_info_short_text)).setText(teaser);
        setPlainText(R.id.sight_info_author, sight.getUserName());
        setSpannedText(R.id.sight_info_category, formatLinkedNames(6, sight.getCategories()));
        setSpannedText(R.id.sight_info_tags, formatLinkedNames(3, sight.getTags()));
        setSpannedText(R.id.sight_info_license, formatLinkedNames(5, sight.getBaseImage().getLicense()));
        setSourceLink(R.id.sight_info_source, sight.getBaseImage().getSourceName(), sight.getBaseImage().getSourceUrl());
        setPlainText(R.id.sight_info_image_author, sight.getBaseImage().getAuthor());

        if(!sight.hasOverlayImage()){
            findViewById(R.id.sight_info_overlay).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sight_info_overlay).setVisibility(View.VISIBLE);
            setPlainText(R.id.sight_info_overlay_author, sight.getOverlayImage().getAuthor());
            setSpannedText(R.id.sight_info_overlay_license, formatLinkedNames(5, sight.getOverlayImage().getLicense()));
            findViewById(R.id.sight_info_overlay_source).setVisibility(View.VISIBLE);
            if (sight.getOverlayImage().getSourceName().isEmpty()) {
                findViewById(R.id.sight_info_overlay_source).setVisibility(View.GONE);
                findViewById(R.id.sight_info_overlay_source_title).setVisibility(View.GONE);
            } else {
                findViewById(R.id.sight_info_overlay_source).setVisibility(View.VISIBLE);
                findViewById(R.id.sight_info_overlay_source_title).setVisibility(View.VISIBLE);
                setSourceLink(R.id.sight_info_overlay_source, sight.getOverlayImage().getSourceName(), sight.getOverlayImage().getSourceUrl());
            }
        }
    }

    /**
     * Ids the vocabulary has no name for are skipped, and a null vocabulary or id list gives empty
     * HTML. Example: ids [4, 7] named "A" and "B" with no license URL give "A, B".
     */
    private Spanned formatLinkedNames(int vocabularyId, List<Integer> ids) {
        HashMap<Integer, String> vocabulary = AppSettings.getInstance().vocabularyFor(vocabularyId);
        String html = "";
        if (vocabulary != null && ids != null) {
            final int MAX = ids.size();
            for (int i = 0; i < MAX; ++i) {
                String name = vocabulary.get(ids.get(i));
                if (name != null) {
                    String url = licenseUrl(name);
                    if (url == null) {
                        html += name;
                    } else {
                        html += "<a href=\"" + url + "\">" + name + "</a>";
                    }
                    if (i < MAX - 1) {
                        html += ", ";
                    }
                }
            }
        }
        return f.a.a.a.a(html);
    }

    /**
     * Only these exact, case-sensitive names return a URL; any other name gets null and stays
     * plain text.
     */
    private String licenseUrl(String licenseName) {
        switch (licenseName) {
            case "Creative Commons BY":
                return "https://creativecommons.org/licenses/by/3.0/de/";
            case "Creative Commons BY-SA":
                return "https://creativecommons.org/licenses/by-sa/3.0/de/";
            case "Creative Commons BY-SA-NC":
                return "https://creativecommons.org/licenses/by-nc-sa/3.0/de/";
        }

        return null;
    }

    public static Intent createIntent(Context context, Sight sight) {
        Intent intent = new Intent(context, SightInfoActivity.class);
        intent.putExtra("sight", sight);
        return intent;
    }
    private void setSpannedText(int id, Spanned value) {
        TextView field = (TextView) findViewById(id);
        field.setText(value);
        field.setClickable(true);
        ((TextView) findViewById(id)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setPlainText(int id, String value) {
        TextView field = (TextView) findViewById(id);
        field.setText(value);
        field.setClickable(true);
        ((TextView) findViewById(id)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Without a URL the name is shown as plain text; with a URL but an empty name, the URL itself
     * becomes the link text.
     */
    private void setSourceLink(int id, String name, String url) {
        if (url == null || url.isEmpty()) {
            setPlainText(id, name);
            return;
        }
        if (name == null || name.isEmpty()) {
            name = url;
        }
        TextView nameTextView = (TextView) findViewById(id);
        nameTextView.setClickable(true);
        Spanned text = f.a.a.a.a("<a href=\"" + url + "\">" + name + "</a>");
        nameTextView.setText(text);
        nameTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public Sight getAudioSource() {
        return sight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_info);
        // The sight is read after the layout is set and before bindViews, which reads it.
        sight = (Sight) getIntent().getSerializableExtra("sight");
        bindViews();
    }
}
