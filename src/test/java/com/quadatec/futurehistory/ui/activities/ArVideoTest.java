/*
 * Tests the AR and video screens with tour 101's sights. The camera overlay's photo opacity and
 * arrows follow the compass heading; a manual slider can take over; a popup switches sights; the
 * extended AR screen starts video on a plane tap and falls back to the video player; the player
 * keeps its position and plays a downloaded file offline. startBackend registers a back camera at
 * 90 degrees, a rotation vector sensor and camera permission. Headings are sent as rotation-vector
 * quaternions built from axis-angle turns, so each photo's view direction can be hit exactly or
 * missed by a known angle.
 */
package com.quadatec.futurehistory.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;


import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.ar.sceneform.ux.ArFragment;
import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.download.TourFiles;
import com.quadatec.futurehistory.ui.views.CircleIndicatorView;
import com.quadatec.futurehistory.ui.views.camera.CameraPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


/**
 * The compass AR overlay, the extended (ARCore) AR video and the video player, with the sights of
 * tour 101 as the backend stand-in serves them. The host's part (a back camera, a rotation vector
 * sensor, media info) is registered here as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
public class ArVideoTest {

    private FutureHistoryApplication app;
    /**
     * Kept so tests can send events through this sensor or remove it to simulate a phone without a
     * compass.
     */
    private Sensor rotationSensor;

    @Before
    public void startBackend() {
        app = Host.startBackend();
        // One back camera, mounted as phones usually are (90 degrees).
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera id 0, which the preview test expects as the last one opened.
        ShadowCamera.addCameraInfo(0, back);
        rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Added to the SensorManager so the AR screen finds a rotation vector sensor.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotationSensor);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopBackend() {
        // Camera infos are static in ShadowCamera and would otherwise carry into the next test.
        ShadowCamera.clearCameraInfo();
        Host.stopBackend();
    }



    /**
     * The rotation vector of a device held upright, its back camera looking toward heading (degrees
     * clockwise from north): a quarter turn about east, the turn about the vertical, and for a
     * landscape hold a quarter turn about the device's own screen axis.
     */
    private void holdUprightToward(double heading, boolean landscape) {
        // multiply(a, b) applies b first: the device is first tilted upright about x, then turned
        // about z. The angle is negative because the heading runs clockwise while a positive z
        // turn runs the other way, so heading 200 becomes -200 degrees.
        double[] q = multiply(axisAngle(2, -heading), axisAngle(0, 90));
        if (landscape) {
            // Multiplied on the right, the landscape quarter turn applies first, about the
            // device's own z axis.
            q = multiply(q, axisAngle(2, 90));
        }
        // Order x, y, z, w: the fourth rotation-vector value is the scalar part cos(θ/2).
        float[] values = {(float) q[0], (float) q[1], (float) q[2], (float) q[3]};
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(values).build());
        // Sensor listeners post their view updates, so the looper is idled before alpha and arrows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void holdUprightToward(double heading) {
        holdUprightToward(heading, false);
    }

    /** The unit quaternion (x, y, z, w) of a turn by degrees about axis 0 (x), 1 (y) or 2 (z). */
    private static double[] axisAngle(int axis, double degrees) {
        // For example, axis 0 and 90 degrees: half = π/4, giving (0.707, 0, 0, 0.707).
        double half = Math.toRadians(degrees) / 2;
        double[] q = {0, 0, 0, Math.cos(half)};
        q[axis] = Math.sin(half);
        return q;
    }

    private static double[] multiply(double[] a, double[] b) {
        // The Hamilton product a·b with w stored last. Multiplying by the identity (0, 0, 0, 1)
        // returns a unchanged.
        return new double[] {
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    /** The AR screen for the sight the detail screen shows, opened from its eye menu. */
    private AugmentedRealityActivity openArFromDetail(int page) throws Exception {
        // page is the sight's index in tour 101; page 0 is sight 1001.
        SightDetailActivity detail = Robolectric.buildActivity(SightDetailActivity.class,
                SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), page)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.eye_menu_button).performClick();
        detail.findViewById(R.id.eye_menu_ar).performClick();
        ShadowActivity.IntentForResult ar = shadowOf(detail).getNextStartedActivityForResult();
        // The AR screen is opened for a result with request code 1, so the detail screen can take
        // back a switched sight.
        assertEquals(1, ar.requestCode);
        AugmentedRealityActivity activity = Host.launch(ar.intent);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void photoLiesOverCameraAndHeadingSetsOpacityAndArrows() throws Exception {
        AugmentedRealityActivity ar = openArFromDetail(0); // 1001, seen toward 200 degrees
        ViewGroup preview = ar.findViewById(R.id.ar_camera_preview);
        // The camera preview is the only child of its container, and the photo comes later in the
        // same parent, so it is drawn above the preview.
        assertEquals(1, preview.getChildCount());
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        View photo = ar.findViewById(R.id.ar_sight_image);
        ViewGroup root = (ViewGroup) photo.getParent();
        assertTrue(root.indexOfChild(photo) > root.indexOfChild(preview));

        // A heading equal to the sight's view direction of 200 gives full opacity and no arrows.
        holdUprightToward(200);
        assertEquals(1f, photo.getAlpha(), 0.01f);
        assertEquals(View.GONE, ar.findViewById(R.id.ar_arrow_left).getVisibility());
        assertEquals(View.GONE, ar.findViewById(R.id.ar_arrow_right).getVisibility());

        // 20 degrees left of the view: fading, the arrow points right.
        holdUprightToward(180);
        // 180 is 20 degrees off, which must give about 0.7 (tolerance 0.02).
        assertEquals(0.7f, photo.getAlpha(), 0.02f);
        assertEquals(View.VISIBLE, ar.findViewById(R.id.ar_arrow_right).getVisibility());
        assertEquals(View.GONE, ar.findViewById(R.id.ar_arrow_left).getVisibility());

        // Far to the right: gone, the arrow points left.
        holdUprightToward(240);
        assertEquals(0f, photo.getAlpha(), 0.01f);
        assertEquals(View.VISIBLE, ar.findViewById(R.id.ar_arrow_left).getVisibility());
    }

    @Test
    public void landscapeSightOpensTheLandscapeScreenAndItsCompassWorksHeldSideways() throws Exception {
        SightDetailActivity detail = Robolectric.buildActivity(SightDetailActivity.class,
                SightDetailActivity.createTourIntent(app, Host.selectTour(app, 101), 1)).setup().get(); // 1002, landscape, 270 degrees
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.eye_menu_button).performClick();
        detail.findViewById(R.id.eye_menu_ar).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AugmentedRealityActivityLandscape.class.getName(), intent.getComponent().getClassName());
        // The manifest declares this screen landscape, so the platform rotates it.
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, info.screenOrientation);
        // The platform turns the display for the landscape screen.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        AugmentedRealityActivity ar = Host.launch(intent);
        View photo = ar.findViewById(R.id.ar_sight_image);
        // With the extra screen-axis turn, heading 270 matches sight 1002 exactly; 250 is again 20
        // degrees off and gives about 0.7.
        holdUprightToward(270, true);
        assertEquals(1f, photo.getAlpha(), 0.01f);
        holdUprightToward(250, true);
        assertEquals(0.7f, photo.getAlpha(), 0.02f);
        assertEquals(View.VISIBLE, ar.findViewById(R.id.ar_arrow_right).getVisibility());
    }

    @Test
    public void circleSwitchesToManualSliderAndBack() throws Exception {
        AugmentedRealityActivity ar = openArFromDetail(0);
        CircleIndicatorView circle = ar.findViewById(R.id.ar_alpha_indicator);
        SeekBar slider = ar.findViewById(R.id.ar_alpha_seekbar);
        View photo = ar.findViewById(R.id.ar_sight_image);
        holdUprightToward(240);
        // Photo hidden by the compass first, so the slider's effect below is visible.
        assertEquals(0f, photo.getAlpha(), 0.01f);
        circle.performClick();
        assertEquals(View.GONE, circle.getVisibility());
        assertEquals(View.VISIBLE, slider.getVisibility());
        // The slider decides now, whatever the heading.
        assertEquals(slider.getProgress() / 100f, photo.getAlpha(), 0.01f);
        slider.setProgress(80);
        // setProgress alone is not relied on; the listener is called by hand with fromUser true,
        // as a drag would report.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 80, true);
        holdUprightToward(200);
        // Heading 200 would give 1.0 in compass mode; the slider's 0.8 holds, and no arrows
        // appear.
        assertEquals(0.8f, photo.getAlpha(), 0.01f);
        assertEquals(View.GONE, ar.findViewById(R.id.ar_arrow_left).getVisibility());
        // A slider pushed under 30 comes back at 30 the next time it shows.
        slider.setProgress(10);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 10, true);
        // Two clicks return to the circle and open the slider again, which now shows the 30 floor
        // instead of 10.
        circle.performClick();
        circle.performClick();
        assertEquals(30, slider.getProgress());

        // A third click returns to compass mode, where heading 200 sets full opacity again.
        circle.performClick();
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(View.GONE, slider.getVisibility());
        holdUprightToward(200);
        assertEquals(1f, photo.getAlpha(), 0.01f);
    }

    @Test
    public void menuSwitchesToAnotherSightOfTheGroupAndBackReturnsIt() throws Exception {
        Tour tour = Host.selectTour(app, 101);
        // The group is passed in reverse order, 1002 before 1001, so the sorted popup order below
        // comes from the screen and not from the input.
        ArrayList<Sight> group = new ArrayList<>(List.of(tour.getSights().get(1), tour.getSights().get(0)));
        ActivityController<AugmentedRealityActivity> controller = Robolectric.buildActivity(AugmentedRealityActivity.class,
                AugmentedRealityActivity.newIntent(app, tour.getSights().get(0), group)).setup();
        AugmentedRealityActivity ar = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ar).getOptionsMenu().findItem(R.id.sight_selection).isVisible());
        shadowOf(ar).clickMenuItem(R.id.sight_selection);
        shadowOf(Looper.getMainLooper()).idle();
        // The sight menu opens as a popup window, found through the application.
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        ViewGroup radios = content.findViewById(R.id.ar_sight_selection_radio_group);
        assertEquals(2, radios.getChildCount());
        RadioButton first = radios.getChildAt(0).findViewById(R.id.ar_sight_selection_entry_button);
        RadioButton second = radios.getChildAt(1).findViewById(R.id.ar_sight_selection_entry_button);
        // Sorted by view direction: 1001 (200 degrees) before 1002 (270).
        assertTrue(first.isChecked());
        assertEquals(tour.getSights().get(1).displayTitleFor(app, app.getSightsManager()), second.getText().toString());
        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing an entry closes the popup and retitles the screen.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(tour.getSights().get(1).displayTitleFor(app, app.getSightsManager()), ar.getTitle().toString());
        // 1002 is a landscape photo.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ar.getRequestedOrientation());
        // The platform turns the screen for it: the new instance keeps the chosen sight.
        ar = controller.recreate().get();
        assertEquals(tour.getSights().get(1).displayTitleFor(app, app.getSightsManager()), ar.getTitle().toString());

        ar.onBackPressed();
        assertTrue(ar.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ar).getResultCode());
        // Back returns RESULT_OK with the chosen sight 1002, not the opening sight 1001.
        assertEquals(1002, ((Sight) shadowOf(ar).getResultIntent().getSerializableExtra("sight")).getId());
    }

    /** First start: the user allows the camera in the platform's dialog, and one camera opens. */
    @Test
    public void cameraAllowedInTheDialogOpensOnce() throws Exception {
        // Denied first, so the screen must ask for the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Sight sight = Host.selectTour(app, 101).getSights().get(0);
        ActivityController<AugmentedRealityActivity> controller = Robolectric.buildActivity(AugmentedRealityActivity.class,
                AugmentedRealityActivity.newIntent(app, sight, new ArrayList<>(List.of(sight)))).setup();
        // The permission request shows up as an activity started for a result.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.pause(); // the dialog covers the screen
        assertTrue(Host.allowPermissions(controller.get(), request));
        controller.resume();
        // Exactly one preview after the grant and resume: the camera was not added twice.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.ar_camera_preview)).getChildCount());
    }

    /** On a device without compass the slider keeps setting the opacity after another sight is chosen. */
    @Test
    public void withoutCompassTheSliderStaysAfterChoosingAnotherSight() throws Exception {
        // Without the rotation sensor the screen has no compass; after switching sights the slider
        // shows instead of the circle.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).removeSensor(rotationSensor);
        Tour tour = Host.selectTour(app, 101);
        AugmentedRealityActivity ar = Host.launch(AugmentedRealityActivity.newIntent(app, tour.getSights().get(0),
                new ArrayList<>(List.of(tour.getSights().get(0), tour.getSights().get(1)))));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ar).clickMenuItem(R.id.sight_selection);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup radios = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ar_sight_selection_radio_group);
        radios.getChildAt(1).findViewById(R.id.ar_sight_selection_entry_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar slider = ar.findViewById(R.id.ar_alpha_seekbar);
        assertEquals(View.GONE, ar.findViewById(R.id.ar_alpha_indicator).getVisibility());
        assertEquals(View.VISIBLE, slider.getVisibility());
        slider.setProgress(80);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 80, true);
        assertEquals(0.8f, ar.findViewById(R.id.ar_sight_image).getAlpha(), 0.01f);
    }

    /** The extended AR screen on a device whose platform reports OpenGL ES 3.2 (as ARCore phones do). */
    private static AugmentedRealityExtendedActivity launchOnArDevice(Intent intent) {
        ActivityController<AugmentedRealityExtendedActivity> controller =
                Robolectric.buildActivity(AugmentedRealityExtendedActivity.class, intent);
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x30002;
        // Set on the activity's ActivityManager before setup, so the value is in place when
        // creation checks for AR support.
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles);
        return controller.setup().get();
    }

    @Test
    public void sightPageOffersExtendedArAndAPlaneTapStartsTheSightsVideo() throws Exception {
        // 1003 is tour 101's sight with AR video: its page's video button opens extended AR.
        Tour tour = Host.selectTour(app, 101);
        Sight sight = tour.getSights().get(3);
        // The video URI depends on the language the sights manager chooses for this sight.
        String video = sight.getVideoUri(app.getSightsManager().languageFor(sight), app).toString();
        // Registers the media with a 10,000 ms duration, which the 11 s wait below relies on.
        Host.registerMedia(video, 10_000, 200);
        List<android.media.MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the screen creates, so the test can count them and check
        // playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        SightDetailActivity detail = Host.launch(SightDetailActivity.createTourIntent(app, tour, 3));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bottom_menu_video).getVisibility());
        detail.findViewById(R.id.bottom_menu_video).performClick();
        Intent extended = shadowOf(detail).getNextStartedActivity();
        assertEquals(AugmentedRealityExtendedActivity.class.getName(), extended.getComponent().getClassName());
        assertEquals(1003, ((Sight) extended.getSerializableExtra("sight")).getId());
        AugmentedRealityExtendedActivity activity = launchOnArDevice(extended);
        // 300 ms lets the screen prepare its player and hide the loading view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, players.size());
        assertEquals(View.GONE, activity.findViewById(R.id.load_video_container).getVisibility());
        ArFragment fragment = (ArFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ux_fragment);
        fragment.detectPlane();
        // Detecting a plane alone does not start playback; a tap on it does.
        assertFalse(players.get(0).isPlaying());
        // The tap at (100, 200) must be taken as a hit on the plane.
        assertTrue(fragment.deliverPlaneTap(100, 200));
        assertTrue(players.get(0).isPlaying());
        // Once the video is placed, the plane renderer is disabled.
        assertFalse(fragment.getArSceneView().getPlaneRenderer().isEnabled());
        // The screen closes at the video's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutArSupportTheDialogLeadsToTheVideoPlayer() throws Exception {
        Sight sight = Host.selectTour(app, 101).getSights().get(0);
        // The platform reports no OpenGL ES 3.0.
        AugmentedRealityExtendedActivity activity = Host.launch(AugmentedRealityExtendedActivity.createIntent(app, sight));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the plain video player for the same sight, 1001, and closes
        // this screen.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, ((Sight) next.getSerializableExtra("sight")).getId());
        assertTrue(activity.isFinishing());
    }

    private static Player player(Activity activity) {
        // getPlayer is null when the screen created no player, as when offline.
        return ((PlayerView) activity.findViewById(R.id.exo_player_view)).getPlayer();
    }

    @Test
    public void videoPlayerPlaysTheSightsServerVideo() throws Exception {
        Sight sight = Host.selectTour(app, 101).getSights().get(0);
        VideoPlayerActivity activity = Host.launch(VideoPlayerActivity.newIntent(app, sight));
        Player player = player(activity);
        assertNotNull(player);
        // The player's first item is the sight's "de" video URL.
        assertEquals(sight.getVideoUrl("de"), player.getCurrentMediaItem().playbackProperties.uri.toString());
        // Fetched from the stand-in server and playing (no decoder is registered for its track here).
        Host.waitUntil(player::isPlaying);
        // At its end the screen closes.
        long end = System.currentTimeMillis() + 15_000;
        while (!activity.isFinishing()) {
            assertTrue("still playing", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /** Paused at 0.6 s, the video keeps its place and pause when the user leaves and returns, and when the screen turns. */
    @Test
    public void pausedVideoKeepsPlaceAndPauseWhenLeftAndTurned() throws Exception {
        Sight sight = Host.selectTour(app, 101).getSights().get(0);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                VideoPlayerActivity.newIntent(app, sight)).setup();
        // Paused through its on-screen button, then moved to 600 ms.
        controller.get().findViewById(R.id.exo_pause).performClick();
        player(controller.get()).seekTo(600);
        // A full leave and return: pause, stop, restart, start, resume.
        controller.pause().stop().restart().start().resume();
        assertFalse(player(controller.get()).getPlayWhenReady());
        // The position must be 600 ms within 50 ms, both after returning and after recreate.
        assertEquals(600, player(controller.get()).getCurrentPosition(), 50);
        controller.recreate();
        assertFalse(player(controller.get()).getPlayWhenReady());
        assertEquals(600, player(controller.get()).getCurrentPosition(), 50);
    }

    @Test
    public void offlineTheVideoPlaysOnlyWhenDownloaded() throws Exception {
        Sight sight = Host.selectTour(app, 101).getSights().get(0);
        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VideoPlayerActivity activity = Host.launch(VideoPlayerActivity.newIntent(app, sight));
        // Offline with no file, no player is created and a no-internet toast is shown.
        assertNull(player(activity));
        assertEquals(app.getString(R.string.alert_no_internet), ShadowToast.getTextOfLatestToast());

        // The tour's language (German) is what the download stored.
        File file = new File(TourFiles.tourFilePath(app, sight.getId(), TourFiles.videoFileName("de")));
        file.getParentFile().mkdirs();
        // A test video from the repository is copied into place as the download.
        Files.copy(Paths.get("stubs/backend/media/video.mp4"), file.toPath());
        activity = Host.launch(VideoPlayerActivity.newIntent(app, sight));
        // Now the player is set up with the file's Uri instead of the server URL.
        assertEquals(android.net.Uri.fromFile(file), player(activity).getCurrentMediaItem().playbackProperties.uri);
    }
}
