package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.ui.fragments.FilterFragment;

public class FilterActivity extends BaseActivity {
    private FilterFragment filterFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof FilterFragment) {
            filterFragment = (FilterFragment) fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_container);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer);

        if (!(currentFragment instanceof FilterFragment)) {
            filterFragment = FilterFragment.newInstance(getSightsManager().filterSettings);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.s(R.id.fragmentContainer, filterFragment);
            fragmentTransaction.j();
        }
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, FilterActivity.class);
    }
}
