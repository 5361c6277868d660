/*
 * Starts the same augmented-reality screen through its own activity class, writing the same
 * "sight" and "sights" keys that the parent's onCreate reads.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;

import com.quadatec.futurehistory.content.Sight;

import java.util.ArrayList;

public class AugmentedRealityActivityLandscape extends AugmentedRealityActivity {
    public static Intent newIntent(Context context, Sight sight, ArrayList<Sight> sights) {
        Intent intent = new Intent(context, AugmentedRealityActivityLandscape.class);
        intent.putExtra("sight", sight);
        intent.putExtra("sights", sights);
        return intent;
    }
}
