package com.quadatec.futurehistory.base;

import android.content.Context;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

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

}
