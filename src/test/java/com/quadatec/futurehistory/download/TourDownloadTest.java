/*
 * Runs tour downloads end to end against a local stub backend, with Robolectric's main looper and
 * the app's started services driven by hand. Each test opens screens through the steps helpers,
 * such as openTourList, openTour and returnToMap, taps the tour detail's header, and waits with
 * await, which keeps delivering started services and idling the looper until a condition holds.
 * Media can be held or released on the backend to freeze a download partway, and the backend can
 * be stopped to simulate losing the network. Results are checked in the header's text, the map's
 * toolbar, the notification manager and the sight folders under the app's files directory. The
 * fields map and toursIntent carry state between the helpers within one test.
 */
package com.quadatec.futurehistory.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quadatec.futurehistory.FutureHistoryApplication;
import com.quadatec.futurehistory.Host;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.content.Tour;
import com.quadatec.futurehistory.mapping.SightMapper;
import com.quadatec.futurehistory.ui.activities.MainActivityMapView;
import com.quadatec.futurehistory.ui.activities.StartActivity;
import com.quadatec.futurehistory.ui.activities.TourListActivity;
import com.quadatec.futurehistory.viewmodel.ViewModelDependencies;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Tour downloads for offline use: from a tour's detail (progress in the detail and the map's
 * toolbar), deleting and aborting, the downloads screen with "remove all" / "download all", the
 * welcome screen's "download all tours" choice, and a download queued while offline. A later run of
 * the app, over Freiburg's old town; the app's services run as the platform would start them
 * (Host.deliverStartedServices).
 */
@RunWith(RobolectricTestRunner.class)
public class TourDownloadTest {

    /**
     * Set by Host.startBackend before each test; its settings and files are what the checks read.
     */
    private FutureHistoryApplication app;
    /**
     * Set by openTourList, or by launching the start screen's intent; returnToMap delivers results
     * to it.
     */
    private MainActivityMapView map;
    /**
     * Saved by openFromMap, because returnToMap must answer the same request the map started.
     */
    private Intent toursIntent;

    @Before
    public void startBackend() {
        // A fresh app process: Glide's memory cache holds no pictures of earlier tests.
        Glide.tearDown();
        app = Host.startBackend();
        // With the tutorial marked finished and the last map area set, the map starts over the
        // tours' area.
        app.getSettings().setHasFinishedMainTutorial(true);
        app.getSettings().setLastUserBounds(new LatLngBounds(new LatLng(47.985, 7.84), new LatLng(48.0, 7.86)));
    }

    @After
    public void stopBackend() {
        // Released before the stop, so a test that ended while media was held leaves nothing held
        // for the next one.
        BackendServer.releaseMedia();
        Host.stopBackend();
    }

    @Test
    public void detailDownloadStoresMediaShowsProgressAndPlaysOffline() throws Exception {
        // The running tour: its detail downloads, and the map's toolbar shows its download state.
        TourListActivity list = openTour(openTourList(), 0, 0);
        list.findViewById(R.id.startTourButton).performClick();
        // The list finished when the tour was started; its result selects the tour on the map.
        returnToMap(list);
        Tour tour = map.getSelectedTour();
        assertEquals(101, tour.getId());
        TextView arrow = map.findViewById(R.id.toolbar_tour_download_arrow);
        View pie = map.findViewById(R.id.toolbar_tour_download_indicator);
        // Before any download, the toolbar shows the download arrow.
        assertEquals(map.getString(R.string.material_icon_file_download), arrow.getText().toString());
        list = openFromMap();
        View header = header(list);
        assertEquals("Download tour (63 KB)", text(header, R.id.tour_detail_loading_text));

        // The third sight's picture is slow to come: the download waits there, two of five done.
        BackendServer.holdMedia("s1005_main.jpg");
        header.findViewById(R.id.tour_detail_list_download_info).performClick();
        // 0.4 is two of the five sights: 2 / 5.
        await(() -> tour.getDownloadProgress(app) == 0.4f);
        // Lets the UI pick up the progress before its text is read.
        idle();
        assertEquals("Downloading tour (63 KB)…", text(header, R.id.tour_detail_loading_text));
        assertEquals(View.VISIBLE, header.findViewById(R.id.progress_pie_chart).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.tour_detail_download_button).getVisibility());
        assertEquals(View.VISIBLE, pie.getVisibility());
        assertEquals(View.GONE, arrow.getVisibility());

        BackendServer.releaseMedia();
        // Waits for both the completion dialog and the service stopping itself, so the checks
        // below see the final state.
        await(() -> ShadowDialog.getLatestDialog() != null && serviceStopped());
        // Kept for after the backend stops, when its positive button is tapped.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tour downloaded (63 KB)", text(header, R.id.tour_detail_loading_text));
        assertEquals(list.getString(R.string.material_icon_offline_pin), text(header, R.id.tour_detail_download_button));
        assertEquals(View.VISIBLE, header.findViewById(R.id.tour_detail_trash_bin).getVisibility());
        assertEquals(View.GONE, pie.getVisibility());
        assertEquals(map.getString(R.string.material_icon_offline_pin), arrow.getText().toString());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        assertEquals("tourDownloadChannel", notification.getChannelId());
        assertEquals("Download complete", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The last sight the download went through is kept: the tour's fifth, 1004.
        assertEquals(1004, app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getInt("LAST_VIEWED_SIGHT_ID", -1));
        // Pictures, German audio, and the two videos (sights 1001 and 1003) under the app's files.
        for (Sight sight : tour.getSights()) {
            for (String name : new String[] {"baseImage.jpg", "overlayImage.jpg", "thumbnail.jpg", "de_audio.mp3"}) {
                assertTrue(sight.getId() + "/" + name, file(sight.getId(), name).length() > 0);
            }
            // The video must exist for exactly those two sights and no others.
            assertEquals(sight.getId() == 1001 || sight.getId() == 1003, file(sight.getId(), "de_video.mp4").exists());
        }
        // One exact length, beyond just being non-empty.
        assertEquals(4640, file(1001, "de_video.mp4").length());

        // Offline, the dialog's "Start tour" runs the tour from its files.
        BackendServer.stop();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        returnToMap(list);
        assertEquals(101, map.getSelectedTour().getId());
        for (Sight sight : map.getSelectedTour().getSights()) {
            // A file scheme means the audio is played from local storage.
            assertEquals("file", sight.getAudioUri("de", app).getScheme());
            assertEquals(Uri.fromFile(file(sight.getId(), "baseImage.jpg")), sight.getBaseImageFile(app));
        }
    }

    @Test
    public void deletingRemovesFilesAndAbortingStopsTheRunningDownload() throws Exception {
        // Section 2, position 0 is tour 104.
        TourListActivity list = openTour(openTourList(), 2, 0);
        Tour tour = repositoryTour(104);
        View header = header(list);
        header.findViewById(R.id.tour_detail_list_download_info).performClick();
        await(this::serviceStopped);
        // Exactly 1 once every sight is stored.
        assertEquals(1f, tour.getDownloadProgress(app), 0f);
        assertEquals("Tour downloaded (27 KB)", text(header, R.id.tour_detail_loading_text));

        // The trash bin's dialog deletes the tour's files.
        header.findViewById(R.id.tour_detail_list_download_info).performClick();
        confirm(list.getString(R.string.dialog_tour_delete_title));
        assertNoFiles(tour);
        assertEquals("Download tour (27 KB)", text(header, R.id.tour_detail_loading_text));

        // A running download (its pictures come from Glide's cache now, the first sight's audio is
        // slow) is aborted from the pie: it stops after that sight and leaves no files.
        BackendServer.holdMedia("audio_en.mp3");
        header.findViewById(R.id.tour_detail_list_download_info).performClick();
        // The first thumbnail existing shows the download is underway and now waiting on the held
        // audio.
        await(() -> file(1031, "thumbnail.jpg").exists());
        idle();
        assertEquals("Downloading tour (27 KB)…", text(header, R.id.tour_detail_loading_text));
        // During a download, the tap opens the abort dialog instead.
        header.findViewById(R.id.tour_detail_list_download_info).performClick();
        confirm(list.getString(R.string.dialog_tour_abort_title));
        // Released only after the abort, so the held request finishes and the service stops after
        // that sight.
        BackendServer.releaseMedia();
        await(this::serviceStopped);
        assertNoFiles(tour);
        // Aborting also drops the tour from the persisted download queue.
        assertTrue(app.getSettings().getTourIdsToDownload().isEmpty());
        assertEquals("Download tour (27 KB)", text(header, R.id.tour_detail_loading_text));
    }

    @Test
    public void droppedConnectionEndsTheDownloadAsFailed() throws Exception {
        // An earlier run queued tour 999, which the app no longer has.
        app.getSettings().addTourIdToDownload(999);
        TourListActivity list = openTour(openTourList(), 2, 0);
        View header = header(list);
        // The network goes while the first sight's audio comes: the download stops, the tour can
        // be downloaded again, and the service has nothing left to do.
        BackendServer.holdMedia("audio_en.mp3");
        header.findViewById(R.id.tour_detail_list_download_info).performClick();
        await(() -> file(1031, "thumbnail.jpg").exists());
        // Stopping the server cuts the held audio request midway.
        BackendServer.stop();
        await(this::serviceStopped);
        // The queue is empty, so the stale 999 was dropped as well.
        assertTrue(app.getSettings().getTourIdsToDownload().isEmpty());
        assertEquals("Download tour (27 KB)", text(header, R.id.tour_detail_loading_text));
    }

    @Test
    public void welcomeChoiceDownloadsAllAndDownloadsScreenRemovesAndFetchesThem() throws Exception {
        // The welcome screen's "download all tours" choice (the regional flavor's welcome layout):
        // the start screen queues every tour that can be played, the paid one (102) not.
        app.setDownloadEntireContent(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The start screen's next intent opens the map; it is kept and launched later.
        Intent main = Host.awaitStartedActivity(start, 15_000);
        Tour[] free = {repositoryTour(101), repositoryTour(103), repositoryTour(104)};
        await(() -> Arrays.stream(free).allMatch(t -> t.getDownloadProgress(app) == 1f));
        assertFalse(new File(app.getFilesDir(), ".cache/sights/1011").exists());

        // The downloads screen (the drawer's "my downloads"): the downloaded tours, their size.
        map = Host.launch(main);
        idle();
        // Drains whatever the map started on launch, so the next started activity read is the
        // downloads screen.
        while (shadowOf(map).getNextStartedActivity() != null) {
            // The map's own requests (location permission) are not followed here.
        }
        // Opens the drawer's "my downloads" screen.
        map.openAllTours();
        TourListActivity downloads = Host.launch(shadowOf(map).getNextStartedActivity());
        idle();
        assertEquals(downloads.getString(R.string.tour_downloads_title), downloads.getTitle().toString());
        RecyclerView rows = downloads.findViewById(R.id.tour_downloads_recycler_view);
        assertEquals(3, rows.getAdapter().getItemCount());
        TextView removeAll = downloads.findViewById(R.id.clear_all_tours_button);
        assertEquals("Remove all (136 KB)", removeAll.getText().toString());
        // The main flavor hides both buttons (they are the regional flavor's); their actions:
        assertEquals(View.GONE, removeAll.getVisibility());

        // performClick calls the listener even on a hidden view, so the action is tested although
        // the main flavor hides the button.
        removeAll.performClick();
        idle();
        // Runs the service work that removal started before the files are checked.
        Host.deliverStartedServices(app);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.no_tours_available_text_view).getVisibility());
        for (Tour tour : free) {
            assertNoFiles(tour);
        }

        downloads.findViewById(R.id.download_all_tours_button).performClick();
        idle();
        // The rows return right away, before the downloads finish.
        assertEquals(3, rows.getAdapter().getItemCount());
        // Waits for the queue to empty too, so no download is still pending when the icons are
        // read.
        await(() -> Arrays.stream(free).allMatch(t -> t.getDownloadProgress(app) == 1f)
                && app.getSettings().getTourIdsToDownload().isEmpty());
        idle();
        assertEquals(3, rows.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // The rows must be laid out, or the view holder lookup returns null.
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(View.VISIBLE, row.findViewById(R.id.tourDownloadedIcon).getVisibility());
        }
    }

    @Test
    public void offlineDownloadWaitsAndResumesWhenTheNetworkIsBack() throws Exception {
        TourListActivity list = openTour(openTourList(), 2, 0);
        Tour tour = repositoryTour(104);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the same network can be restored later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        View header = header(list);
        header.findViewById(R.id.tour_detail_list_download_info).performClick();
        // Runs the service start, which finds no network.
        Host.deliverStartedServices(app);
        idle();
        assertEquals("Downloading tour (27 KB)…", text(header, R.id.tour_detail_loading_text));
        // Still offline at the retry 30 s later: still queued, nothing fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList(104), app.getSettings().getTourIdsToDownload());
        assertNoFiles(tour);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Moves the looper's clock past the next retry, now with a network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> tour.getDownloadProgress(app) == 1f && app.getSettings().getTourIdsToDownload().isEmpty());
        idle();
        assertEquals("Tour downloaded (27 KB)", text(header, R.id.tour_detail_loading_text));
    }

    @Test
    public void sightWithoutPicturesStillGetsItsAudio() throws Exception {
        // Sight 1002 as the backend serves it, without pictures: its folder is not made by a
        // picture first, and the audio must still be stored.
        Sight sight = sightWithoutPictures("http://127.0.0.1:" + BackendServer.start(0));
        // The audio file is checked right after isLanguageReady, the only call between mapping the
        // sight and the check.
        assertTrue(sight.isLanguageReady(app, "de"));
        assertEquals(8008, file(1002, "de_audio.mp3").length());
        assertTrue(sight.isSightDownloaded(app, "de"));
    }

    @Test
    public void audioCutOffMidwayLeavesNoFile() throws Exception {
        // The connection drops after the audio's first kilobyte.
        ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop ends when close makes accept throw an IOException.
        Thread server = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = dropping.accept();
                    // One thread each: the app opens a first connection that sends no request.
                    Thread connection = new Thread(() -> {
                        try (Socket s = socket) {
                            BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            // Reads up to the blank line that ends the headers; a connection that
                            // sends nothing ends in an exception, which is ignored.
                            while (!request.readLine().isEmpty()) {
                                // the request's headers
                            }
                            // Declares a chunked body whose first chunk is 0x400 = 1024 bytes,
                            // then sends exactly those bytes and closes without the closing zero
                            // chunk, so the body ends early.
                            s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                            s.getOutputStream().write(new byte[1024]);
                        } catch (Exception ignored) {
                        }
                    });
                    // Daemon threads do not keep the JVM alive if a connection hangs.
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed) {
            }
        });
        server.setDaemon(true);
        server.start();
        Sight sight = sightWithoutPictures("http://127.0.0.1:" + dropping.getLocalPort());
        // The cut-off body makes the language not ready.
        assertFalse(sight.isLanguageReady(app, "de"));
        // Stops the accept loop.
        dropping.close();
        assertFalse(file(1002, "de_audio.mp3").exists());
        assertFalse(sight.isSightDownloaded(app, "de"));
        // Another server the app talks to asks for a login: the media's credentials are not for it.
        assertNull(Authenticator.requestPasswordAuthentication("example.org", null, 443, "https", "Login", "basic"));
    }

    // ---------------------------------------------------------------- steps

    /** Sight 1002 as a backend at base serves it, without its pictures. */
    private static Sight sightWithoutPictures(String base) throws Exception {
        // Reads the stub's sights from the working directory and fills its {{BASE}} placeholder
        // with the given server.
        JSONArray sights = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/backend/sights.json")),
                StandardCharsets.UTF_8).replace("{{BASE}}", base));
        // Index 1 is sight 1002, which the assertion below confirms.
        JSONObject json = sights.getJSONObject(1);
        // The three picture fields are removed, so the sight is mapped without pictures.
        json.remove("imageMain");
        json.remove("imageOverlay");
        json.remove("imageThumbnailURL");
        Sight sight = new SightMapper().map(json);
        assertEquals(1002, sight.getId());
        assertFalse(sight.hasBaseImage() || sight.hasThumbnail());
        return sight;
    }

    /** From the start screen to the map, then the map's tours button. */
    private TourListActivity openTourList() throws Exception {
        // Host.startMap goes from the start screen to the map, which is stored for later steps.
        map = Host.startMap();
        return openFromMap();
    }

    private TourListActivity openFromMap() throws Exception {
        map.findViewById(R.id.toolbar_button_tours).performClick();
        // The map starts the list for a result; both the intent and the result travel through
        // returnToMap.
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        toursIntent = started.intent;
        TourListActivity list = Host.launch(toursIntent);
        idle();
        return list;
    }

    /** Taps a tour in a section of the list (0 close by: 101, 102, 103; 2 more: 104). */
    private static TourListActivity openTour(TourListActivity list, int section, int position) {
        ViewGroup sections = list.findViewById(R.id.tourlist_container);
        RecyclerView row = sections.getChildAt(section).findViewById(R.id.tourListRecyclerView);
        // Works only on laid-out rows; an off-screen position gives a null view holder.
        row.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return list;
    }

    /** The tour list's result goes back to the map, as Android hands it over. */
    private void returnToMap(Activity list) {
        // Precondition: the list has already finished with a result.
        assertTrue(list.isFinishing());
        shadowOf(map).receiveResult(toursIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
    }

    /** Answers the latest dialog, which must have this title, with yes. */
    private void confirm(String title) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming can start or stop the download service, so started services are delivered and
        // the looper is idled again after it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Host.deliverStartedServices(app);
        idle();
    }

    /** The download service has no more work and stopped itself. */
    private boolean serviceStopped() {
        TourDownloadService service = Host.runningService(TourDownloadService.class);
        // False when the service was never started.
        return service != null && shadowOf(service).isStoppedBySelf();
    }

    private Tour repositoryTour(int id) {
        // Progress is read from the repository's tour, the same object the screens use.
        return ViewModelDependencies.INSTANCE.createTourRepository(app).getTourById(id);
    }

    // ---------------------------------------------------------------- checks

    private static View header(TourListActivity list) {
        RecyclerView steps = list.findViewById(R.id.tour_detail_recycler_view);
        return steps.findViewHolderForAdapterPosition(0).itemView;
    }

    private File file(int sightId, String name) {
        // The same path the app's TourFiles uses to store the file.
        return new File(TourFiles.tourFilePath(app, sightId, name));
    }

    private void assertNoFiles(Tour tour) {
        for (Sight sight : tour.getSights()) {
            // Each sight's whole folder must be gone, not just its files.
            File folder = new File(app.getFilesDir(), ".cache/sights/" + sight.getId());
            assertFalse(folder + " remains", folder.exists());
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs only tasks that are already due on the main looper; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the started services until the condition holds (at most 20 s). */
    private void await(BooleanSupplier condition) throws Exception {
        // The 20 s deadline is wall-clock time, because the downloads run on real threads.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Delivers started services each round, since downloads start and restart them as the
            // queue changes.
            Host.deliverStartedServices(app);
            idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            // Gives background threads time to progress between checks.
            Thread.sleep(20);
        }
        // Rechecked, so a timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}

