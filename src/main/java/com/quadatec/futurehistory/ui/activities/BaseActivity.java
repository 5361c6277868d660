package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.base.LocaleContextWrapper;
import com.quadatec.futurehistory.data2.AppPreferences;
import com.quadatec.futurehistory.data2.FutureHistoryApi;
import com.quadatec.futurehistory.data2.SightsManager;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The shared toolbar (R.id.toolbar) of the screen's layout, once found.
     */
    @Nullable
    private Toolbar toolbar;

    {
        initialize(this);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Every subclass gets its base context from LocaleContextWrapper.wrap before any resource
        // is read.
        super.attachBaseContext(LocaleContextWrapper.wrap(context));
    }

    private void initialize(ContextThemeWrapper wrapper) {

    }

    public FutureHistoryApplication getFutureHistoryApplication() {
        return (FutureHistoryApplication) getApplication();
    }

    public AppPreferences getSettings() {
        return getFutureHistoryApplication().getSettings();
    }

    public SightsManager getSightsManager() {
        return getFutureHistoryApplication().getSightsManager();
    }

    public FutureHistoryApi getApi() {
        return getFutureHistoryApplication().getApi();
    }

    /**
     * Lays the content out behind the status and navigation bars.
     */
    public void applyFullscreenFlags() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Screens whose layout holds the shared toolbar but that did not set it up themselves
        // (titles and menus through the action bar) get it installed here, after their onCreate.
        if (toolbar == null && getSupportActionBar() == null && findViewById(R.id.toolbar) != null) {
            findToolbar();
        }
    }

    /**
     * Installs the layout's toolbar as the action bar, with an up arrow that goes back.
     * Screens with their own toolbar views override this.
     */
    public void findToolbar() {
        installToolbar(findViewById(R.id.toolbar));
    }

    /** Installs this toolbar (a fragment's, say) as the action bar, with an up arrow that goes back. */
    public void installToolbar(@Nullable Toolbar given) {
        toolbar = given;
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(view -> onBackPressed());
        }
    }

    public void setupToolbarTitle(CharSequence title) {
        findToolbar();
        setTitle(title);
    }

    @Nullable
    public Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    /**
     * Slides the toolbar back in; undoes hideToolbar.
     */
    public void showToolbar() {
        Toolbar bar = getToolbar();
        bar.setVisibility(View.VISIBLE);
        bar.animate().translationY(0);
    }

    /**
     * Slides the toolbar up out of the screen.
     */
    public void hideToolbar() {
        Toolbar bar = getToolbar();
        bar.animate().translationY(-bar.getHeight());
    }

    /**
     * Full-screen immersive mode: status and navigation bars hidden until swiped in.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

}
