/*
 * Maps each sight's media to files under filesDir/.cache/sights/<sightId>/ and fetches them there.
 * Images come through Glide, while audio and video come through a plain URL stream. isDownloaded
 * fetches whatever is missing, and isComplete only checks that the expected files exist.
 * resolveMediaUri lets callers use a saved copy when there is one, and the remote URL otherwise.
 * Each saver deletes the file it was writing when the write fails, because the presence of a file
 * is what marks an item as downloaded.
 */
package com.quadatec.futurehistory.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.quadatec.futurehistory.support.RequestHeaders;
import com.quadatec.futurehistory.content.Sight;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class TourFiles {


    /**
     * cacheFolder and sightsFolder are joined into every path here, so changing either one moves
     * where all saved media is written and looked for.
     */
    public static final Object cacheFolder = ".cache";
    private static final Object sightsFolder = "sights";

    /**
     * Returns a file Uri when a saved copy exists, and a GlideUrl for mediaUrl otherwise, which is
     * why the return type is Object; Glide's load accepts either.
     */
    public static Object resolveMediaUri(Context context, int sightId, String mediaUrl, String fileName) {
        final String path = TourFiles.tourFilePath(context, sightId, fileName);

        File file = new File(path);
        if (file.exists()) {
            return Uri.fromFile(file);
        } else {
            return RequestHeaders.createGlideUrl(mediaUrl);
        }
    }

    /**
     * serverId fills the same folder segment that sightId fills in tourFilePath, so this removes
     * one sight's whole folder.
     */
    public static void deleteTourFiles(Context context, int serverId) {
        File destinationFolder = new File(context.getFilesDir() + "/" + cacheFolder + "/" + sightsFolder + "/" + serverId);
        f.a.a.b.a(destinationFolder);
    }

    /**
     * The language prefix lets one sight folder hold audio for several languages side by side; for
     * example, "de" gives de_audio.mp3.
     */
    public static String audioFileName(String language) {
        return language + "_audio.mp3";
    }

    /**
     * For sightId 7 and baseImage.jpg this gives <filesDir>/.cache/sights/7/baseImage.jpg.
     */
    public static String tourFilePath(Context context, int sightId, String fileName) {
        return context.getFilesDir() + "/" + cacheFolder + "/" + sightsFolder + "/" + sightId + "/" + fileName;
    }

    public static String videoFileName(String language) {
        return language + "_video.mp4";
    }

    /**
     * Downloads every media item the sight has for language. Returns true only if each one is
     * already present or was saved. Files are keyed by the sight's id.
     */
    public static boolean isDownloaded(Context context, Sight sight, String language) {
        // Remote media; every download is attempted even when an earlier one failed
        boolean success = !sight.hasBaseImage() || downloadImage(context, sight, sight.getBaseImage().getUrl(), "baseImage.jpg");
        if (sight.hasOverlayImage()&& !downloadImage(context, sight, sight.getOverlayImage().getUrl(), "overlayImage.jpg")) {
            success = false;
        }
        if (sight.hasThumbnail()&& !downloadImage(context, sight, sight.getThumbnailName(), "thumbnail.jpg")) {
            success = false;
        }
        // Audio and video depend on the language. A sight with no media in that language makes no
        // request and keeps success unchanged.
        if (sight.hasAudio(language) && !downloadAudio(context, sight, language)) {
            success = false;
        }
        if (sight.hasVideo(language) && !downloadVideo(context, sight, language)) {
            success = false;
        }
        return success;
    }

    /**
     * Checks presence only, with no network access, and returns false at the first expected file
     * that is missing.
     */
    public static boolean isComplete(Context context, Sight sight, String language) {
        // Check remote media
        if (sight.hasBaseImage()) {
            String filePath = tourFilePath(context, sight.getId(), "baseImage.jpg");
            if (!new File(filePath).exists()) {
                return false;
            }
        }
        if (sight.hasOverlayImage()) {
            String filePath = tourFilePath(context, sight.getId(), "overlayImage.jpg");
            if (!new File(filePath).exists()) {
                return false;
            }
        }
        if (sight.hasThumbnail()) {
            String filePath = tourFilePath(context, sight.getId(), "thumbnail.jpg");
            if (!new File(filePath).exists()) {
                return false;
            }
        }
        if (sight.hasAudio(language)) {
            String filePath = tourFilePath(context, sight.getId(), audioFileName(language));
            if (!new File(filePath).exists()) {
                return false;
            }
        }
        // Video is not checked by its file path here; the answer comes from
        // Sight.isLanguageDownloaded instead.
        if (sight.hasVideo(language)) {
            return sight.isLanguageDownloaded(context, language);
        }
        // A sight with no media at all for the language counts as complete.
        return true;
    }

    private static boolean fileExists(Context context, int sightId, String fileName) {
        String filePath = tourFilePath(context, sightId, fileName);
        return new File(filePath).exists();
    }

    /**
     * Creates the directory when it is missing and writes JPEG at quality 90. Returns false, and
     * leaves no file, when the picture could not be written.
     */
    private static boolean saveBitmap(Context context, int sightId, String fileName, Bitmap bitmap) {
        String path = tourDirectory(context, sightId);

        File dir = new File(path);
        // If the directory neither exists nor can be made, nothing is written and false is
        // returned.
        if (dir.exists() || dir.mkdirs()) {
            File file = new File(dir, fileName);
            try {
                OutputStream fOut = new FileOutputStream(file);
                boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                // The stream is closed before the compress result is checked. If compress or close
                // throws, the catch falls through to the delete below.
                fOut.close();
                if (saved) {
                    return true;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // A half-written file would count as downloaded.
            file.delete();
        }
        return false;
    }

    /**
     * An existing file counts as downloaded without any request. The signature adds the sight's
     * change time to Glide's cache key.
     */
    private static boolean downloadImage(Context context, Sight sight, String imageUrl, String fileName) {
        if (fileExists(context, sight.getId(), fileName)) {
            return true;
        }

        RequestBuilder<Bitmap> requestBuilder =
                Glide.with(context)
                        .asBitmap()
                        .apply(new RequestOptions().signature(new ObjectKey(sight.getChanged())));
        requestBuilder.load(RequestHeaders.createGlideUrl(imageUrl));
        // get blocks until Glide delivers the bitmap or the load fails, so the caller waits on the
        // network at this point.
        Future<Bitmap> futureTarget = requestBuilder.submit();
        try {
            Bitmap bitmap = futureTarget.get();

            return saveBitmap(context, sight.getId(), fileName, bitmap);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return false;
    }



    /**
     * Looks only at the file, unlike isComplete, which asks the sight about video.
     */
    public static boolean videoExists(Context context, int sightId, String language) {
        String filePath = tourFilePath(context, sightId, videoFileName(language));
        return new File(filePath).exists();
    }

    private static String tourDirectory(Context context, int sightId) {
        return context.getFilesDir() + "/" + cacheFolder + "/" + sightsFolder + "/" + sightId;
    }

    private static boolean downloadAudio(Context context, Sight sight, String language) {
        // setDefault is process-wide: it replaces the authenticator for every URL connection in
        // the app, so the credentials go only to the media's own server.
        final String mediaHost = Uri.parse(sight.getAudioUrl(language)).getHost();
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Credentials are given only when a server (not a proxy) asks and its host matches
                // the audio URL's host, ignoring case. Returning null lets the request go on
                // without them.
                if (getRequestorType() != RequestorType.SERVER || mediaHost == null
                        || !mediaHost.equalsIgnoreCase(getRequestingHost())) {
                    return null;
                }
                return new PasswordAuthentication("<username>", "<password>".toCharArray());
            }
        });

        InputStream input = null;
        OutputStream output = null;

        try {
            URL url = new URL(sight.getAudioUrl(language));

            URLConnection connection = url.openConnection();
            connection.connect();

            input = new BufferedInputStream(url.openStream(), 8192);

            String path = tourFilePath(context, sight.getId(), audioFileName(language));
            // FileOutputStream needs the sight's directory, which only saveBitmap creates otherwise.
            new File(tourDirectory(context, sight.getId())).mkdirs();
            output = new FileOutputStream(path);

            // Copies at most 1024 bytes per read until read returns -1 at the end of the stream;
            // for example, 3000 bytes could arrive as 1024, 1024 and 952.
            byte[] data = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();

            // true is reached only after the whole stream has been copied and flushed; the finally
            // block still closes both streams.
            return true;
        } catch (Exception e) {
            // A download cut off midway leaves no partial file, which isComplete would count.
            if (output != null) {
                new File(tourFilePath(context, sight.getId(), audioFileName(language))).delete();
            }
        }
        finally {
            // A failing close is ignored, so it neither skips the other close nor changes the
            // result.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {

            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ignored) {

            }
        }

        return false;
    }

    /**
     * Same steps as downloadAudio, using the video URL and <language>_video.mp4. The authenticator
     * set here replaces whichever one was installed before it.
     */
    private static boolean downloadVideo(Context context, Sight sight, String language) {
        final String mediaHost = Uri.parse(sight.getVideoUrl(language)).getHost();
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() != RequestorType.SERVER || mediaHost == null
                        || !mediaHost.equalsIgnoreCase(getRequestingHost())) {
                    return null;
                }
                return new PasswordAuthentication("<username>", "<password>".toCharArray());
            }
        });

        InputStream input = null;
        OutputStream output = null;

        try {
            URL url = new URL(sight.getVideoUrl(language));

            URLConnection connection = url.openConnection();
            connection.connect();

            input = new BufferedInputStream(url.openStream(), 8192);

            String path = tourFilePath(context, sight.getId(), videoFileName(language));
            new File(tourDirectory(context, sight.getId())).mkdirs();
            output = new FileOutputStream(path);

            byte[] data = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();

            return true;
        } catch (Exception e) {
            // A partial file can exist only once the output was opened; failures before that point
            // leave nothing to delete.
            if (output != null) {
                new File(tourFilePath(context, sight.getId(), videoFileName(language))).delete();
            }
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {

            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException ignored) {

            }
        }

        return false;
    }
}
