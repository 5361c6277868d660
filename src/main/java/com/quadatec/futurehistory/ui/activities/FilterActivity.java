/*
 * Hosts the filter fragment for the selected place and keeps a reference to it. onCreate adds the
 * fragment only when the container holds no FilterFragment yet. After a recreation, the restored
 * fragment is picked up through onAttachFragment instead.
 */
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

    /**
     * Catches a fragment the framework restores after recreation, which onCreate does not create
     * again, so filterFragment still points at the live instance.
     */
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

        // A fragment already in the container after a configuration change is kept rather than
        // replaced, so its state survives.
        if (!(currentFragment instanceof FilterFragment)) {
            filterFragment = FilterFragment.newInstance(getSightsManager().selectedPlaceName);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, filterFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * Called by FilterFragment once its view is in place: its toolbar becomes the action bar, so
     * the titles the fragment sets show there, and its up arrow goes back (closing the filter).
     */
    public void onFilterViewCreated() {
        findToolbar();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, FilterActivity.class);
    }
}
