package com.quadatec.futurehistory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quadatec.futurehistory.audio.AudioService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.billing.BillingServiceStandIn;

/**
 * The host's part under Robolectric, for the start command and the tests: the platform services
 * the app binds to, and the activities it starts.
 */
public final class Host {

    private Host() {
    }

    /**
     * Registers what the platform would provide: the billing service stand-in, and the app's own
     * AudioService created in-process for its bindings.
     */
    public static void registerServices(Application application) {
        // The app's billing helper binds to the Play Store's billing service.
        Intent bind = new Intent(BillingServiceStandIn.BIND_ACTION);
        bind.setPackage(BillingServiceStandIn.VENDING_PACKAGE);
        BillingServiceStandIn service = Robolectric.buildService(BillingServiceStandIn.class, bind).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(BillingServiceStandIn.VENDING_PACKAGE, BillingServiceStandIn.class.getName()),
                service.onBind(bind));

        Intent audio = new Intent(application, AudioService.class);
        AudioService audioService = Robolectric.buildService(AudioService.class, audio).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(audio,
                audio.getComponent(), audioService.onBind(audio));
    }

    /**
     * What the platform's media player would read from a media file: its length, and the time it
     * takes to prepare.
     */
    public static void registerMedia(String url, int durationMs, int preparationDelayMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs));
    }

    /**
     * Runs the main looper (and gives background work time) until the activity starts another one.
     * Returns its intent, or null after timeoutMs.
     */
    public static Intent awaitStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) {
                return next;
            }
            Thread.sleep(20);
        }
    }

    /**
     * The intent with the app's own activity that answers it as its component, or null when none does.
     */
    public static Intent resolve(Activity activity, Intent intent) {
        android.content.pm.ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(activity.getPackageName())) {
            return null;
        }
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Creates, starts and resumes the activity the intent names, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
