/*
 * Resets process-wide singletons by reflection each time a Robolectric test creates the
 * Application, so no test sees objects left over from an earlier one in the same JVM. onCreate
 * nulls the static instance fields of the settings, sights, tour repository, tour fetcher and
 * local broadcast manager. It then empties the purchase manager's inventory and purchased SKUs.
 * Only after that does it call the superclass onCreate.
 */
package com.quadatec.futurehistory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quadatec.futurehistory.data.TourPurchaseManager;
import com.quadatec.futurehistory.data.TourRepository;
import com.quadatec.futurehistory.data2.AppSettings;
import com.quadatec.futurehistory.data2.SightsManager;
import com.quadatec.futurehistory.repository.TourFetcher;

import java.lang.reflect.Field;

/**
 * The app under Robolectric, which runs every test in one JVM: each test starts like a new app
 * process, with the process-wide singletons empty, before the Application is created.
 */
public class TestFutureHistoryApplication extends FutureHistoryApplication {

    @Override
    public void onCreate() {
        clear(SightsManager.class, "instance");
        clear(TourRepository.class, "instance");
        clear(TourFetcher.class, "instance");
        clear(AppSettings.class, "instance");
        clear(LocalBroadcastManager.class, "mInstance");
        try {
            Field inventory = TourPurchaseManager.class.getDeclaredField("inventory");
            inventory.setAccessible(true);
            // The INSTANCE object itself stays, so its state is reset field by field instead.
            inventory.set(TourPurchaseManager.INSTANCE, null);
            TourPurchaseManager.INSTANCE.getPurchasedSkus().clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test run at once, not silently later.
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // The null receiver means this works only on static fields.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
