/*
 * Shows the splash layout and immediately starts the next screen: the start screen once the main
 * tutorial is finished, otherwise the introduction tutorial.
 */
package com.quadatec.futurehistory.ui.activities;

import android.os.Bundle;

import com.quadatec.futurehistory.R;

public class SplashScreenActivity extends BaseActivity {

    private void openNextScreen() {
        if (getSettings().hasFinishedMainTutorial()) {
            startActivity(StartActivity.createIntent(this));
        } else {
            // First-run path: the tutorial opens in its scenario without a deep link.
            startActivity(IntroductionTutorialActivity.createIntent(this, IntroductionTutorialActivity.ScenarioType.WITHOUT_DEEPLINK, true));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        openNextScreen();
    }

}
