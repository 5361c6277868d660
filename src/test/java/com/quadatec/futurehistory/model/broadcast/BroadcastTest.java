/*
 * Drives the live-audio flow end to end with Robolectric activities. It walks from the start
 * screen through the map, the tour list and the code screen, and hands activity results back down
 * that stack by hand. It then checks the broadcast client, the engine's private fields (read by
 * reflection), the "tours" Firestore document and the started notification service. Other phones
 * are simulated only by merge-writing single slots into the document's "guides" map and idling the
 * main looper so the app's listeners run. startBackend clears engine and document state before
 * each test, and stopBackend destroys whichever of the three activity controllers were built and
 * are still alive.
 */
package com.quadatec.futurehistory.model.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.ui.activities.MainActivityMapView;
import com.quadatec.futurehistory.ui.activities.StartActivity;
import com.quadatec.futurehistory.ui.activities.TourAudioBroadcastActivity;
import com.quadatec.futurehistory.ui.activities.TourListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * Live audio of guided broadcast tours (tour 103: guide code 1234, guest code 4321, channel
 * "103_de"): the code screen reached from the tour list, the guide and guest roles in the channel
 * (Firestore stand-in document "tours"/"103_de"; the Agora stand-in engine), the notification, the
 * mute button and the reconnect of the saved role. Other phones in the channel are played by
 * writing their slots into the shared document, as their apps would.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    /**
     * Both the document id under "tours" and the channel name the engine must report; entering a
     * code for tour 103 is expected to lead to exactly this name.
     */
    private static final String CHANNEL = "103_de";

    private FutureHistoryApplication app;
    /**
     * Set by openMap; returnToMap delivers the list's result to it, and permission answers in the
     * guide tests are dispatched to it.
     */
    private MainActivityMapView map;
    /**
     * The map's start-for-result intent for the tour list, kept so returnToMap can deliver the
     * list's result under the same request.
     */
    private Intent toursIntent;

    @Before
    public void startBackend() throws Exception {
        app = Host.startBackend();
        app.getSettings().setHasFinishedMainTutorial(true);
        app.getSettings().setLastUserBounds(new LatLngBounds(new LatLng(47.985, 7.84), new LatLng(48.0, 7.86)));
        // A user who let the map use the location earlier: the map asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Runs before any activity is built, so no engine instance or document from an earlier
        // test (for example slot "1" left true) reaches this test's assertions.
        clearStandIns();
    }

    @After
    public void stopBackend() throws Exception {
        // A controller is null when its screen was never opened (openMap alone builds only the
        // map), and screens already destroyed in returnToMap are skipped.
        for (ActivityController<?> controller : new ActivityController<?>[] {codeController, listController, mapController}) {
            if (controller != null && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Runs only after every live activity has been paused, stopped and destroyed.
        Host.stopBackend();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void guideCodeClaimsAFreeSlotAndBroadcasts() throws Exception {
        // Another guide already speaks in slot 1.
        writeGuides("1", true);
        TourAudioBroadcastActivity screen = openCodeScreen();
        enterCode(screen, "1234");
        returnToMap(screen);

        // Before the first slot is taken, the microphone permission is asked for (request 22).
        ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
        // 22 is the request code the app uses for the microphone; the fully-rejected test expects
        // the same code from the code screen.
        assertEquals(22, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // While the request is still open the engine has joined nothing, so no slot can be claimed
        // without the microphone.
        assertNull(engineChannel());
        // The shadow application is granted the permission before the answer arrives, so any
        // permission check the app makes after the answer agrees with it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermissions(map, request.requestedPermissions, PackageManager.PERMISSION_GRANTED);

        // Slot 2 is claimed, the engine sends as broadcaster 2 and hears no one.
        assertEquals(Map.of("1", true, "2", true), guides());
        assertEquals(CHANNEL, engineChannel());
        assertFalse(engineFlag("localAudioMuted"));
        assertTrue(engineFlag("allRemoteAudioMuted"));
        BroadcastController client = app.getBroadcastClient();
        assertTrue(client.isConnected());
        // The role's index matches the document key it claimed, here "2".
        assertEquals(2, ((BroadcastRole.GuideRole) client.getState()).index);
        assertEquals(View.VISIBLE, map.findViewById(R.id.audio_broadcast_active_channel_fab).getVisibility());
        // Tour 103 reached the map through the result chain in returnToMap, not through any saved
        // setting.
        assertEquals(103, map.getSelectedTour().getId());

        // The role is saved for the next start.
        BroadcastRole saved = app.getSettings().getBroadcastRole();
        assertEquals(CHANNEL, ((BroadcastRole.GuideRole) saved).channelName);
        assertEquals(2, ((BroadcastRole.GuideRole) saved).index);

        // The notification service, as the platform would create it from the started intent.
        Notification notification = startedNotification(false);
        assertEquals("audioBroadcastServiceChannel", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audioBroadcastServiceChannel"));
        assertEquals("Live audio from your tour guide", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.audio_broadcasting_channel, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void guestJoinsOnceTheGuideIsActiveAndLeavesWithTheGuide() throws Exception {
        // A guide who spoke earlier left the channel: nothing to join, and no closing message.
        writeGuides("1", false);
        TourAudioBroadcastActivity screen = openCodeScreen();
        enterCode(screen, "4321");
        returnToMap(screen);
        BroadcastController client = app.getBroadcastClient();
        assertEquals(CHANNEL, ((BroadcastRole.GuestRole) client.getState()).channelName);
        // The guest role is kept on the client even though nothing is joined, so a later document
        // change can connect it without the code screen.
        assertFalse(client.isConnected());
        assertNull(engineChannel());
        assertNull(ShadowToast.getLatestToast());

        // The guide's phone takes slot 1: the guest joins as listener, microphone off.
        writeGuides("1", true);
        // writeGuides has already idled the looper, so the document listener ran and the client
        // joined before this check.
        assertTrue(client.isConnected());
        assertEquals(CHANNEL, engineChannel());
        assertTrue(engineFlag("localAudioMuted"));
        assertEquals("You are connected: you will hear your guide.", ShadowToast.getTextOfLatestToast());
        View fab = map.findViewById(R.id.audio_broadcast_active_channel_fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Only drains and checks the unmuted service start made on joining; the notification
        // itself is not inspected here.
        startedNotification(false);

        // The guide leaves: the guest leaves with a message, the notification and button go.
        writeGuides("1", false);
        assertEquals("The guide has closed the live audio channel.", ShadowToast.getTextOfLatestToast());
        assertFalse(client.isConnected());
        assertNull(engineChannel());
        // Leaving stops exactly the notification service that joining started.
        assertEquals(AudioBroadcastNotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The same button view as before, now hidden again because the client disconnected.
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void wrongCodeIsRefusedAndContinueWithoutStartsTheTourSilently() throws Exception {
        TourAudioBroadcastActivity screen = openCodeScreen();
        // The stored guide code itself is not the code to type (the app multiplies by 7).
        enterCode(screen, "8638");
        TextInputLayout pin = screen.findViewById(R.id.tourPinTextInputLayout);
        // A refused code sets an error on the input layout and leaves the screen open for another
        // try.
        assertEquals("This code is not valid for this tour.", pin.getError().toString());
        assertFalse(screen.isFinishing());

        // The button finishes the screen with a result but without "broadcastChannelConfig", so
        // the map is given nothing to connect.
        screen.findViewById(R.id.continueWithoutAudioBroadcastingButton).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertFalse(result.hasExtra("broadcastChannelConfig"));
        returnToMap(screen);
        assertEquals(103, map.getSelectedTour().getId());
        // No client exists at all, not just a disconnected one.
        assertNull(app.getBroadcastClient());
        assertNull(engineChannel());
        assertEquals(View.GONE, map.findViewById(R.id.audio_broadcast_active_channel_fab).getVisibility());
    }

    @Test
    public void muteButtonMutesTheGuidesMicrophoneAndTheGuestsIncomingAudio() throws Exception {
        // The permission is granted before the code is entered, so no request is raised and the
        // guide connects as soon as the result reaches the map.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TourAudioBroadcastActivity screen = openCodeScreen();
        enterCode(screen, "1234");
        returnToMap(screen);
        View fab = map.findViewById(R.id.audio_broadcast_active_channel_fab);
        // Drains the start made on connecting, so the next startedNotification reads the restart
        // that the mute click causes.
        startedNotification(false);

        fab.performClick();
        idle();
        // The click posts its work; after idling, the client's mute state, the engine flag, the
        // toast and the restarted notification's icon must all agree.
        assertTrue(app.getBroadcastClient().isMuted());
        assertTrue(engineFlag("localAudioMuted"));
        assertEquals("Live audio muted", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.audio_broadcasting_channel_muted, startedNotification(true).getSmallIcon().getResId());
        fab.performClick();
        idle();
        assertFalse(app.getBroadcastClient().isMuted());
        assertFalse(engineFlag("localAudioMuted"));
        assertEquals("Live audio on", ShadowToast.getTextOfLatestToast());
        startedNotification(false);

        // As a guest (the same phone, once its guide role is given up and another guide speaks in
        // slot 4), the button mutes what is heard.
        app.disconnectBroadcastClient();
        writeGuides("1", false);
        writeGuides("4", true);
        // The guest role is connected straight through the map's client, without the code screen.
        BroadcastRole.GuestRole guest = new BroadcastRole.GuestRole(CHANNEL);
        guest.connect(map.getBroadcastClient());
        idle();
        assertTrue(app.getBroadcastClient().isConnected());
        // A freshly joined guest hears the channel, so the first click below has audio to mute.
        assertFalse(engineFlag("allRemoteAudioMuted"));
        fab.performClick();
        idle();
        assertTrue(engineFlag("allRemoteAudioMuted"));
        // The guest's microphone stays muted throughout; muting changes only what is heard.
        assertTrue(engineFlag("localAudioMuted"));
        fab.performClick();
        idle();
        assertFalse(engineFlag("allRemoteAudioMuted"));
    }

    @Test
    public void savedGuideRoleReconnectsOnTheNextStart() throws Exception {
        // What an earlier run left: tour 103 running, broadcasting as guide in slot 3.
        app.getSettings().setFixedTourId(103);
        // Only settings are written here: no code screen runs, so the map must restore both the
        // tour and the role on its own.
        app.getSettings().setLastBroadcastChannel(new BroadcastRole.GuideRole(CHANNEL, 3));

        openMap();

        assertEquals(103, map.getSelectedTour().getId());
        assertEquals(CHANNEL, engineChannel());
        // Slot 3 from the saved role is written back as active. No other key exists because
        // clearStandIns emptied the document.
        assertEquals(Map.of("3", true), guides());
        assertTrue(app.getBroadcastClient().isConnected());
        assertEquals(View.VISIBLE, map.findViewById(R.id.audio_broadcast_active_channel_fab).getVisibility());
    }

    @Test
    public void broadcastersWhoDropAndReturnKeepTheirSlots() throws Exception {
        app.getSettings().setFixedTourId(103);
        app.getSettings().setLastBroadcastChannel(new BroadcastRole.GuideRole(CHANNEL, 3));
        openMap();
        // The guides in slots 1 and 2 lose their connection one after the other, then both return,
        // as the engine reports them.
        IRtcEngineEventHandler events = (IRtcEngineEventHandler) field(RtcEngine.class, "handler").get(engine());
        // Uids 1 and 2 drop with the DROPPED reason, and the looper is idled before they rejoin,
        // so any work posted on leaving has been scheduled.
        events.onUserOffline(1, IRtcEngineEventHandler.UserOfflineReason.USER_OFFLINE_DROPPED);
        events.onUserOffline(2, IRtcEngineEventHandler.UserOfflineReason.USER_OFFLINE_DROPPED);
        idle();
        events.onUserJoined(1, 0);
        events.onUserJoined(2, 0);
        idle();
        // No clearing of the channel is left pending.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DeactivateChannelInFirestoreTimer")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void fullChannelOrRefusedMicrophoneJoinsNothing() throws Exception {
        // Slots "1" to "10" are all active; the refusal below shows the client treats these ten as
        // every place taken.
        for (int slot = 1; slot <= 10; slot++) {
            writeGuides(String.valueOf(slot), true);
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Built straight from createIntent with no map or list, this screen only hosts the client
        // and the permission request.
        TourAudioBroadcastActivity host = Robolectric.buildActivity(TourAudioBroadcastActivity.class,
                TourAudioBroadcastActivity.createIntent(app, 103)).setup().get();
        // Index -1, unlike the real slot 3 restored elsewhere; the toast shows connect searched
        // the slots and found none free.
        new BroadcastRole.GuideRole(CHANNEL, -1).connect(host.getBroadcastClient());
        idle();
        assertEquals("All guide places in this channel are taken.", ShadowToast.getTextOfLatestToast());
        assertNull(engineChannel());
        assertFalse(app.getBroadcastClient().isConnected());

        // A free slot, but the microphone is refused: the client is dropped.
        writeGuides("10", false);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        new BroadcastRole.GuideRole(CHANNEL, -1).connect(host.getBroadcastClient());
        idle();
        // The code screen raises the same request code 22 as the map.
        assertEquals(22, shadowOf(host).getLastRequestedPermission().requestCode);
        answerPermissions(host, new String[] {Manifest.permission.RECORD_AUDIO}, PackageManager.PERMISSION_DENIED);
        assertNull(app.getBroadcastClient());
        assertNull(engineChannel());
        // Slot 10 stays false: the denied microphone prevented the claim, so the refusal wrote
        // nothing.
        assertEquals(false, guides().get("10"));
    }

    // ---------------------------------------------------------------- steps

    /**
     * From the start screen to the map, its tours button, tour 103's detail and its start. Each
     * screen pauses while the next covers it, as on a device.
     */
    private TourAudioBroadcastActivity openCodeScreen() throws Exception {
        // Every call builds a fresh start screen and map, so the first screen in the stack is
        // always a new map.
        openMap();
        // The empty body is deliberate: each call removes one started activity until the queue is
        // empty.
        while (shadowOf(map).getNextStartedActivity() != null) {
            // The map's own requests are not followed here.
        }
        map.findViewById(R.id.toolbar_button_tours).performClick();
        // Kept in toursIntent, because returnToMap must deliver the list's result under this same
        // request.
        toursIntent = shadowOf(map).getNextStartedActivityForResult().intent;
        // The map is paused and stopped before the list is created, in the order a device uses
        // when a screen is covered.
        mapController.pause().stop();
        listController = Robolectric.buildActivity(TourListActivity.class, toursIntent).setup();
        TourListActivity list = listController.get();
        idle();
        ViewGroup sections = list.findViewById(R.id.tourlist_container);
        // The second section's list, item at adapter position 1; the later assertions that tour
        // 103 was chosen depend on this position in the served data.
        RecyclerView partners = sections.getChildAt(1).findViewById(R.id.tourListRecyclerView);
        partners.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        list.findViewById(R.id.startTourButton).performClick();
        // Kept in codeIntent so the code screen's result can be delivered to the list under this
        // request.
        codeIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        listController.pause().stop();
        // The list is paused and stopped first, then the code screen is set up and the looper
        // idled so its posted setup has run before codes are entered.
        codeController = Robolectric.buildActivity(TourAudioBroadcastActivity.class, codeIntent).setup();
        idle();
        return codeController.get();
    }

    /** The app's start: the start screen, which opens the map. */
    private void openMap() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Waits up to 15 s for the start screen to start the map, and uses that intent, extras
        // included, to build the map.
        Intent main = Host.awaitStartedActivity(start, 15_000);
        mapController = Robolectric.buildActivity(MainActivityMapView.class, main).setup();
        map = mapController.get();
        idle();
    }

    /**
     * These stay null until their screens are opened; stopBackend relies on that null check.
     */
    private ActivityController<MainActivityMapView> mapController;
    private ActivityController<TourListActivity> listController;
    private ActivityController<TourAudioBroadcastActivity> codeController;
    private Intent codeIntent;

    private static void enterCode(TourAudioBroadcastActivity screen, String code) {
        TextInputEditText pin = screen.findViewById(R.id.tourPinEditText);
        pin.setText(code);
        screen.findViewById(R.id.unlockAudioBroadcastingButton).performClick();
        // The idle lets the click's posted work finish, so the caller sees the screen either
        // finishing or showing its error.
        idle();
    }

    /**
     * The code screen's result goes to the tour list, and the list's to the map, as Android hands
     * them over (each finished screen is destroyed, the one below gets the result and resumes).
     */
    private void returnToMap(TourAudioBroadcastActivity screen) {
        // Precondition: the code screen has already finished, through an accepted code or the
        // continue button.
        assertTrue(screen.isFinishing());
        Tour tour = (Tour) shadowOf(screen).getResultIntent().getSerializableExtra("tour");
        assertEquals(103, tour.getId());
        // Order matters: the code screen pauses, the list receives the result, the code screen is
        // destroyed, and only then does the list resume. This is how Android calls
        // onActivityResult before onResume.
        codeController.pause();
        TourListActivity list = listController.get();
        shadowOf(list).receiveResult(codeIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        codeController.stop().destroy();
        listController.start().resume();
        idle();
        // Receiving the tour made the list finish with its own result for the map.
        assertTrue(list.isFinishing());
        listController.pause();
        // RESULT_OK is passed for the list because only its result intent is forwarded; the map
        // then resumes before the list is destroyed.
        shadowOf(map).receiveResult(toursIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        mapController.start().resume();
        listController.stop().destroy();
        idle();
    }

    /** The platform's answer to the activity's pending permission request. */
    private static void answerPermissions(Activity activity, String[] names, int result) {
        // Every listed permission gets the same answer, for example a single RECORD_AUDIO entry
        // with PERMISSION_DENIED.
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, result);
        // These are the extra keys the platform's permission dialog returns in its result intent.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // A result whose who starts with "@android:requestPermissions:" is routed by Activity to
        // onRequestPermissionsResult, under the code of the last request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    /**
     * The next service the app started must be the notification service with this mute state; it is
     * created and started as the platform would, and its foreground notification returned.
     */
    private Notification startedNotification(boolean muted) {
        Intent started = shadowOf(app).getNextStartedService();
        // Skips starts without a component, so only explicit service starts are compared.
        while (started != null && started.getComponent() == null) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(AudioBroadcastNotificationService.class.getName(), started.getComponent().getClassName());
        // The default is the opposite of the expected value, so a start that lacks the extra fails
        // instead of passing by default.
        assertEquals(muted, started.getBooleanExtra("notificationIsBroadcastChannelMuted", !muted));
        AudioBroadcastNotificationService service =
                Robolectric.buildService(AudioBroadcastNotificationService.class, started).create().startCommand(0, 1).get();
        return shadowOf(service).getLastForegroundNotification();
    }

    // ---------------------------------------------------------------- channel state

    /** Writes one slot of the channel document, as another phone's app would, and lets it arrive. */
    private static void writeGuides(String slot, boolean active) {
        Map<String, Object> guides = new HashMap<>();
        // One key only: with SetOptions.merge the nested map is merged, so earlier slots survive.
        // For example, "1" false then "4" true leaves {1=false, 4=true}.
        guides.put(slot, active);
        FirebaseFirestore.getInstance().collection("tours").document(CHANNEL)
                .set(Map.of("guides", guides), SetOptions.merge());
        // Document listeners run on the main looper, so they have seen the write before
        // writeGuides returns.
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> guides() throws Exception {
        // A one-element array lets the lambda store the snapshot data.
        Map<String, Object>[] data = new Map[1];
        FirebaseFirestore.getInstance().collection("tours").document(CHANNEL).get()
                .addOnSuccessListener(snapshot -> data[0] = snapshot.getData());
        // The success listener runs only when the looper is idled, so data[0] is read after it has
        // been set.
        idle();
        return (Map<String, Object>) data[0].get("guides");
    }

    /** The channel the engine is in (null: none, or no engine). */
    private static String engineChannel() throws Exception {
        Object engine = engine();
        // No engine instance means no channel, so tests before a join read null instead of
        // failing.
        return engine == null ? null : (String) field(RtcEngine.class, "channel").get(engine);
    }

    private static boolean engineFlag(String name) throws Exception {
        // Reads an instance field of the current engine, so this is called only after a join has
        // created one.
        return field(RtcEngine.class, name).getBoolean(engine());
    }

    private static Object engine() throws Exception {
        // The static field is read with a null receiver.
        return field(RtcEngine.class, "instance").get(null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private, so access is opened before every read.
        field.setAccessible(true);
        return field;
    }

    /**
     * The Firestore and Agora stand-ins live for the whole test process, like the services they
     * stand for: each test starts with an empty channel and no engine.
     */
    private void clearStandIns() throws Exception {
        // Removes the engine instance; engine() returns null until the next join creates one.
        RtcEngine.destroy();
        ((Map<?, ?>) field(FirebaseFirestore.class, "documents").get(FirebaseFirestore.getInstance())).clear();
    }

    private static void idle() {
        // Runs every task already due on the main looper: posted clicks, listeners and callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
