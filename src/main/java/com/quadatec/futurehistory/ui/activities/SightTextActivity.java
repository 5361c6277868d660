/*
 * Shows a sight's teaser and full text in a WebView, in the language the sights manager picks for
 * that sight, under a toolbar title and alongside the inherited audio player. onCreate reads the
 * "sight" extra and then sets the toolbar and builds the page, both of which need that sight.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;

public class SightTextActivity extends AudioPlayerActivity {

    private Sight sight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_detail_text);

        sight = (Sight) getIntent().getSerializableExtra("sight");

        bindViews();
    }

    private void bindViews() {
        setupToolbar();
        loadSightText();
    }

    public static Intent createIntent(final Context context, final Sight sight) {
        Intent intent = new Intent(context, SightTextActivity.class);

        intent.putExtra("sight", sight);

        return intent;
    }

    private void loadSightText() {
        // The same language chosen here is used for both teaser and text.
        final String currentLanguage = getSightsManager().languageFor(sight);

        String teaser = sight.getTeaser(currentLanguage);
        String text = sight.getText(currentLanguage);

        // A null or empty teaser or text is left out of the page.
        boolean isTeaserAvailable = teaser != null && !teaser.isEmpty();
        boolean isTextAvailable = text != null && !text.isEmpty();

        // The fixed viewport and body styles are put in front of any content so the page has a
        // fixed scale and font size.
        String styles = "<meta name='viewport' content='initial-scale=1.0; maximum-scale=1.0' /> <style>body {padding: 16px; -webkit-text-size-adjust: none; font-family: -apple-system; font-size: 21px; color: black; line-height: 27px;}</style>";

        String html = styles;

        if (isTeaserAvailable) {
            html += teaser;
        }

        if (isTextAvailable) {
            // The rule is added whenever text exists, so a page without a teaser starts with a
            // horizontal line.
            html += "<hr/>";

            html += text;
        }

        WebView webView = findViewById(R.id.sight_text_web_view);

        // The HTML string is handed over directly and declared as UTF-8, so non-ASCII text renders
        // correctly.
        webView.loadDataWithBaseURL("app:html",
                html,
                "text/html; charset=utf-8",
                "UTF-8",
                null);
    }

    private void setupToolbar() {
        super.setupToolbarTitle(sight.displayTitleFor(this, getSightsManager()));
    }

    @Override
    public Sight getAudioSource() {
        return sight;
    }

}
