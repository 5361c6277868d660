/*
 * Static helpers that take the platform's part around the app under Robolectric. registerServices
 * answers bindService for the billing and audio services. deliverStartedServices turns recorded
 * startService calls into running instances kept in runningServices. allowPermissions,
 * awaitStartedActivity, resolve and launch move the app from screen to screen. settle and
 * waitUntil run the main looper while real time passes for background threads.
 */
package com.quadatec.futurehistory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.quadatec.futurehistory.audio.AudioService;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.data.TourRepository;
import com.quadatec.futurehistory.repository.Result;
import com.quadatec.futurehistory.ui.activities.MainActivityMapView;
import com.quadatec.futurehistory.ui.activities.StartActivity;
import com.quadatec.futurehistory.viewmodel.ViewModelDependencies;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.billing.BillingServiceStandIn;

/**
 * The host's part under Robolectric, for the start command and the tests: the platform services
 * the app binds to, and the activities it starts.
 */
public final class Host {

    // The platform's permission request and the extras of its result (hidden constants of PackageManager).
    private static final String ACTION_REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Host() {
    }

    /**
     * Starts the backend stand-in on a free port, points the app at it and registers the platform's
     * services: the start of each test that runs the app against the backend.
     */
    public static FutureHistoryApplication startBackend() {
        FutureHistoryApplication app = (FutureHistoryApplication) RuntimeEnvironment.getApplication();
        System.setProperty("futurehistory.host", "http://127.0.0.1:" + BackendServer.start(0));
        registerServices(app);
        return app;
    }

    /** Stops the backend stand-in, healthy again for the next test, and drops the app's pointer to it. */
    public static void stopBackend() {
        BackendServer.setFailing(false);
        BackendServer.stop();
        System.clearProperty("futurehistory.host");
    }

    /**
     * Registers what the platform would provide: the billing service stand-in, and the app's own
     * AudioService created in-process for its bindings.
     */
    public static void registerServices(Application application) {
        // The app's billing helper binds to the Play Store's billing service.
        Intent bind = new Intent(BillingServiceStandIn.BIND_ACTION);
        // The shadow matches the app's bind intent against this one, so the action and package
        // must equal what the app sends.
        bind.setPackage(BillingServiceStandIn.VENDING_PACKAGE);
        // The service is created once here, and its binder is returned for every bind of this
        // intent.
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
     * These three fields are static, so they outlive a single test in the JVM. The owner check in
     * deliverStartedServices drops instances that belong to an earlier Application.
     */
    private static Application servicesOwner;
    private static final Map<String, ServiceController<? extends Service>> runningServices = new HashMap<>();
    /**
     * Start ids rise across all services and calls and never reset, even when the owner changes.
     */
    private static int lastStartId;

    /**
     * Runs the services the app has started with startService, as Android would: one instance per
     * service, created on its first start (and again after it stopped itself), each start handed to
     * onStartCommand with the next start id. Robolectric only records these starts.
     */
    @SuppressWarnings("unchecked")
    public static void deliverStartedServices(Application application) throws ClassNotFoundException {
        // A different Application means a new test environment, so services of the old one are
        // forgotten without being destroyed.
        if (servicesOwner != application) {
            servicesOwner = application;
            runningServices.clear();
        }
        Intent intent;
        // getNextStartedService consumes each recorded start, so every start is delivered once and
        // the loop drains all pending starts.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // another app's service (the Play Store's billing, bound in registerServices)
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = runningServices.get(name);
            // A service that called stopSelf is destroyed and rebuilt with create before its next
            // start, as Android would create a fresh instance.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                runningServices.put(name, service);
            }
            // withIntent gives the service this start's intent, and the flags are always 0. The
            // first two starts in the JVM get ids 1 and 2.
            service.withIntent(intent).startCommand(0, ++lastStartId);
        }
    }

    /** The running instance of a service that deliverStartedServices started, or null. */
    public static <T extends Service> T runningService(Class<T> type) {
        // The stored instance was built from this same class name, so type.cast succeeds whenever
        // an entry exists.
        ServiceController<? extends Service> service = runningServices.get(type.getName());
        return service == null ? null : type.cast(service.get());
    }

    /**
     * What the platform's media player would read from a media file: its length, and the time it
     * takes to prepare.
     */
    public static void registerMedia(String url, int durationMs, int preparationDelayMs) {
        // ShadowMediaPlayer looks media info up by data source, so url must be the exact string
        // the app gives the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs));
    }

    /**
     * Answers a permission request (the platform's dialog, REQUEST_PERMISSIONS) as a user who
     * allows it: the permissions are granted and the result goes back to the activity's
     * onRequestPermissionsResult. Where the location is asked for, the platform's location service
     * has a fix by then (in Freiburg's old town, near the Minster), as a device outdoors would.
     * Returns false for any other intent.
     */
    public static boolean allowPermissions(Activity activity, Intent request) {
        // Any other intent goes back to the caller, which in AppStart saves the screen and follows
        // the intent.
        if (!ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            return false;
        }
        String[] names = request.getStringArrayExtra(EXTRA_PERMISSION_NAMES);
        // Granting before the result is delivered means permission checks made in the result
        // handler already see the grant.
        shadowOf(activity.getApplication()).grantPermissions(names);
        // A fix is simulated only when fine location is requested; a request for coarse location
        // alone gets none.
        if (Arrays.asList(names).contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(47.99590);
            fix.setLongitude(7.85310);
            fix.setAccuracy(10f);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        // Every requested permission is reported as granted, in the same order as names.
        int[] results = new int[names.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The extras mirror the platform's reply, so the activity's permission callback gets names
        // and results arrays of equal length.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_PERMISSION_NAMES, names)
                .putExtra(EXTRA_PERMISSION_RESULTS, results));
        return true;
    }

    /**
     * Runs the main looper (and gives background work time) until the activity starts another one.
     * Returns its intent, or null after timeoutMs.
     */
    public static Intent awaitStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
        // The timeout uses wall-clock time because background threads need real time; the 20 ms
        // sleep lets them run between idles.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The deadline is checked only after one more idle and poll, so null means nothing was
            // started even by then.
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
        // A match in another package returns null, so only the app's own activities are followed.
        android.content.pm.ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(activity.getPackageName())) {
            return null;
        }
        // The copy keeps the action, data and extras and only adds the explicit component that
        // launch reads.
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Creates, starts and resumes the activity the intent names, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component, which is why AppStart runs implicit intents through
        // resolve first.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible, so the returned
        // activity is on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The map as the start screen opens it once the tours are loaded; the map's own requests (the
     * location permission) are dropped, not followed.
     */
    public static MainActivityMapView startMap() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The first activity the start screen starts within 15 s is launched as the map.
        MainActivityMapView map = launch(awaitStartedActivity(start, 15_000));
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call removes one queued intent, so the loop empties the
        // queue and later waits see only new starts.
        while (shadowOf(map).getNextStartedActivity() != null) {
            // not followed here
        }
        return map;
    }

    /**
     * Runs the main looper with time passing (for animations) until the condition holds (fails
     * after 10 s), then a little longer, so that the marker rendering (a background task in
     * maps-utils) finishes.
     */
    public static void settle(BooleanSupplier done) {
        // The deadline bounds only the wait for the condition. The ten extra steps afterwards
        // always run, adding 500 ms of looper time plus real sleeps.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the looper clock, so delayed posts and animations move forward;
            // idle runs only work that is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause();
        }
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, with real time for the app's loading threads, until the condition holds
     * (fails after 15 s).
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Plain idle keeps looper time still, since only the app's loading threads need real
            // time here.
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    /**
     * The tour as the app loads it from the backend, selected as the map selects a tour before
     * opening one of its sights.
     */
    public static Tour selectTour(FutureHistoryApplication app, int tourId) {
        TourRepository repository = ViewModelDependencies.INSTANCE.createTourRepository(app);
        LiveData<Result<List<Tour>>> tours = repository.loadTours(true);
        // Any result other than Success keeps the wait going, so a failing load ends in the 15 s
        // timeout.
        waitUntil(() -> tours.getValue() instanceof Result.Success);
        Tour tour = repository.getTourById(tourId);
        app.getSightsManager().setTour(tour);
        return tour;
    }
}
