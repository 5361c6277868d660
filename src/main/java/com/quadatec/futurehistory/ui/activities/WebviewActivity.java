/*
 * Shows either a remote URL or an inline HTML string in a WebView, under a toolbar title taken
 * from the extras. When both extras are present the "url" extra wins. Inline HTML runs with
 * JavaScript enabled and sends mailto links to an email send intent.
 */
package com.quadatec.futurehistory.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadatec.futurehistory.R;

public class WebviewActivity extends BaseActivity {

    public static Intent createHtmlIntent(Context context, String title, String html) {
        Intent result = new Intent(context, WebviewActivity.class);
        result.putExtra("title", title);
        result.putExtra("html", html);
        return result;
    }

    public static Intent createUrlIntent(Context context, String title, String url) {
        Intent result = new Intent(context, WebviewActivity.class);
        result.putExtra("title", title);
        result.putExtra("url", url);
        return result;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // A missing title becomes an empty string.
        String title = getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : "";
        super.setupToolbarTitle(f.a.a.a.a(title));

        WebView webview = findViewById(R.id.webview);

        if (getIntent().hasExtra("url")) {
            // A plain WebViewClient keeps link navigation inside this view.
            webview.setWebViewClient(new WebViewClient());
            webview.loadUrl(getIntent().getStringExtra("url"));
        } else
        if (getIntent().hasExtra("html")) {
            webview.setWebViewClient(new MailAwareWebViewClient(this));
            String html = getIntent().getStringExtra("html");
            webview.getSettings().setJavaScriptEnabled(true);
            webview.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        }
    }

    public class MailAwareWebViewClient extends WebViewClient {

        Activity activity;

        MailAwareWebViewClient(Activity activity) {
            super();
            this.activity = activity;
        }

        /**
         * Returns true on both paths, so the WebView never handles a link itself. A mailto link
         * becomes an ACTION_SEND intent with to, subject, body and cc, where cc is null when the
         * link has none, and the page is then reloaded. Every other URL is loaded in the same
         * view.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {

                MailTo mt = MailTo.parse(url);
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mt.getTo() });
                intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                intent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{ mt.getCc() });
                intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());

                activity.startActivity(intent);
                view.reload();
                return true;
            } else {
                view.loadUrl(url);
                return true;
            }
        }
    }
}
