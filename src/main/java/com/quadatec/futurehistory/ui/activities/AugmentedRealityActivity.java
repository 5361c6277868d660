/*
 * Overlays a historic picture of a sight on the live camera preview and fades it in by how closely
 * the device faces the sight's recorded view direction. The orientation tracker reports headings
 * to onHeadingChanged, which turns the angle gap into alphaProgress, and updateAlpha applies that
 * value to the image, the circular indicator and the direction arrows. With no compass, or after a
 * tap on the indicator, the user sets alphaProgress with a slider instead. The camera opens in
 * onResume, or after the permission grant, and is released in onPause. When several sights are
 * passed in, a toolbar popup switches between them, which can flip the screen orientation.
 */
package com.quadatec.futurehistory.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.quadatec.futurehistory.R;
import com.quadatec.futurehistory.data2.AppPreferences;
import com.quadatec.futurehistory.data2.SightComparator;
import com.quadatec.futurehistory.content.Sight;
import com.quadatec.futurehistory.permission.CameraPermissions;
import com.quadatec.futurehistory.support.FlashOverlay;
import com.quadatec.futurehistory.support.DisplayUtils;
import com.quadatec.futurehistory.sensor.OrientationTracker;
import com.quadatec.futurehistory.sensor.OrientationTrackerContract;
import com.quadatec.futurehistory.ui.views.CircleIndicatorView;
import com.quadatec.futurehistory.ui.views.camera.CameraPreview;
import com.quadatec.futurehistory.animation.ViewResizer;
import com.quadatec.futurehistory.guide.GuideDialogs;
import com.quadatec.futurehistory.guide.GuideTarget;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AugmentedRealityActivity extends AudioPlayerActivity {
    /**
     * Request code that onRequestPermissionsResult compares against to recognise the camera
     * permission answer.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 42;
    /**
     * Extra and state key for the current sight; with "s" appended it is the key for the sight
     * list, and the landscape subclass writes the same literals.
     */
    private static final String STATE_SIGHT = "sight";
    /**
     * Preference keys that record whether each one-time guide has been shown.
     */
    private static final String ONBOARDING_ALPHA_SLIDER = "arOnboardingAlphaSlider";
    private static final String ONBOARDING_MULTIPLE_SIGHTS = "arOnboardingMultipleSights";
    private static final String ONBOARDING_PLUS = "arOnboardingPlus";
    /**
     * All sights the user can switch between, sorted in place by sortSights; sight is the one
     * currently overlaid.
     */
    private List<Sight> sights;
    private Sight sight;
    private Camera camera;

    private FrameLayout previewContainer;
    private CameraPreview cameraPreview;
    private AppCompatSeekBar alphaSeekBar;
    private CircleIndicatorView alphaIndicator;
    private ImageView sightImage;
    private View arrowLeft;
    private View arrowRight;
    private SimpleTooltip popup;
    /**
     * imageSize and imageOffset are filled by computeImageLayout and must exist before
     * loadSightImage or animateSightImage reads them.
     */
    private Point screenSize;
    private Point imageSize;
    private Point imageOffset;
    /**
     * Overlay opacity in percent, 0 to 100, shared by both modes: heading updates write it in
     * compass mode, and the slider writes it in manual mode.
     */
    private int alphaProgress = 50;
    /**
     * compassEnabled is the user's mode choice; noCompass is set once the tracker reports no
     * compass and is never cleared.
     */
    private boolean compassEnabled = true;
    private boolean noCompass;
    private boolean lowAccuracyShown;
    private View sightSelectionButton;
    private boolean multipleSights;

    private OrientationTracker orientationTracker;
    private boolean targetOnRight;
    /**
     * Whether the last updateAlpha saw full opacity, so the indicator's bounce and icon switch run
     * only when that state changes.
     */
    private boolean atCenter;
    private AppPreferences prefs;
    /**
     * True after a tap on the preview has hidden the toolbar and audio button; slider drags then
     * leave them hidden.
     */
    private boolean overlayLocked;


    /**
     * The audio player plays the current sight, so after changeSight it follows the new one.
     */
    @Override
    public Sight getAudioSource() {
        return sight;
    }

    /**
     * Once the player is gone, the opacity control that fits the current mode is shown again.
     */
    @Override
    public void hidePlayer() {
        super.hidePlayer();
        updateAlpha();
        updateControls();
    }

    @Override
    public void togglePlayer() {
        // The opacity indicator and slider are hidden while the player is toggled; hidePlayer and
        // stopAudio bring them back.
        super.togglePlayer();
        hideAlphaIndicator();
        hideAlphaSeekBar();
    }

    @Override
    public void stopAudio() {
        super.stopAudio();
        updateAlpha();
        updateControls();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(STATE_SIGHT, sight);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_augmented_reality);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = new AppPreferences(getApplicationContext());

        // The list comes under the "sights" key that newIntent writes, next to the single sight.
        sights = (ArrayList<Sight>) getIntent().getSerializableExtra(STATE_SIGHT + "s");
        sight = (Sight) getIntent().getSerializableExtra(STATE_SIGHT);
        // A recreated screen (e.g. turned for the selected sight's orientation) keeps that sight.
        if (savedInstanceState != null) {
            sight = (Sight) savedInstanceState.getSerializable(STATE_SIGHT);
        }

        // Sorting also sets multipleSights, which the menu and onboarding read, so it has to come
        // before the menu is built.
        sortSights();
        bindViews();
        refreshSightView();
        // Only constructs the tracker; it starts in onResume and stops in onPause.
        initOrientationTracker();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.augmented_reality_menu, menu);

        // The icon is wrapped before tinting so the tint is applied to the wrapped copy, which is
        // then set back on the item.
        Drawable drawable = DrawableCompat.wrap(menu.findItem(R.id.sight_selection).getIcon());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.primary));
        menu.findItem(R.id.sight_selection).setIcon(drawable);

        // Posted so the lookup runs on a later pass of the main loop, after the menu has been
        // placed in the toolbar and its item view can be found; the popup and the guide anchor to
        // that view.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                sightSelectionButton = findViewById(R.id.sight_selection);
                if (multipleSights) {
                    showMultipleSightsOnboarding();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.sight_selection:
                showSightSelectionPopup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationTracker.stop();
        releaseCamera();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The sight switcher only appears when there is more than one sight.
        MenuItem selection = menu.findItem(R.id.sight_selection);
        selection.setVisible(multipleSights);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, as when the request is cancelled, counts as a denial: the
            // error is shown and the screen closes.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                showCameraPermissionError();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without permission the camera is not started here; the permission callback starts it
        // once granted.
        if (CameraPermissions.hasCameraPermission(this)) {
            startCamera();
        } else {
            ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION");

            CameraPermissions.requestCameraPermission(this);

        }

        // updateControls runs after updateAlpha and hides both arrows, so they stay hidden until
        // the next heading update calls updateAlpha again.
        updateAlpha();
        updateControls();
        orientationTracker.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the sight chosen in the popup across the recreation that an orientation change
        // triggers.
        outState.putSerializable(STATE_SIGHT, sight);
        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        previewContainer = findViewById(R.id.ar_camera_preview);
        // A tap on the camera preview toggles hiding of the toolbar and audio button.
        previewContainer.setOnClickListener(view -> toggleOverlayLock());
        alphaSeekBar = findViewById(R.id.ar_alpha_seekbar);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags feed alphaProgress; updateAlpha sets the progress itself in
                // compass mode, and that must not be read back as input.
                if (fromUser) updateAlpha();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onSeekStarted();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onAlphaSeekStopped();
            }
        });

        alphaIndicator = findViewById(R.id.ar_alpha_indicator);
        alphaIndicator.setOnClickListener(view -> toggleCompassMode());

        sightImage = findViewById(R.id.ar_sight_image);
        // Starting opacity until the first updateAlpha sets the value from alphaProgress.
        sightImage.setAlpha(0.4f);
        arrowLeft = findViewById(R.id.ar_arrow_left);
        arrowRight = findViewById(R.id.ar_arrow_right);
    }

    private void changeSight(Sight newSight) {
        // The old orientation must be read before sight is replaced, to tell whether the new sight
        // needs the other orientation.
        boolean wasLandscape = sight.isLandscape();

        // Switching sights returns to compass mode, unless the device has no compass.
        if (!compassEnabled && !noCompass) {
            toggleCompassMode();
        }

        sight = newSight;

        FlashOverlay.flashScreen(this);

        if (sight.isLandscape() != wasLandscape) {
            if (sight.isLandscape()) {
                // Requesting the other orientation recreates the activity; the new sight comes
                // back through onSaveInstanceState.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Calls the base method directly, skipping this class's override and its updateAlpha and
        // updateControls calls.
        super.stopAudio();
        refreshSightView();
    }

    /**
     * Sizes the image to cover the whole screen while keeping its aspect ratio, then centres it,
     * so the overflowing side gets a negative offset. For example, a 1080x1920 screen (ratio
     * 0.5625) and a 4000x3000 image (ratio 1.333) take the else branch: height 1920, width 2560,
     * offset x (1080-2560)/2 = -740.
     */
    private void computeImageLayout() {
        screenSize = DisplayUtils.getScreenSize(this);

        imageSize = new Point();
        imageOffset = new Point();
        float screenRatio = (float) screenSize.x / screenSize.y;
        float imageRatio = (float) sight.getBaseImage().getWidth() / sight.getBaseImage().getHeight();

        if (screenRatio > imageRatio) {
            imageSize.x = screenSize.x;
            imageSize.y = (int) ((float) imageSize.x / imageRatio);
            imageOffset.x = 0;
            imageOffset.y = (screenSize.y - imageSize.y) / 2;
        } else {
            imageSize.y = screenSize.y;
            imageSize.x = (int) (imageRatio * (float) imageSize.y);
            imageOffset.x = (screenSize.x - imageSize.x) / 2;
            imageOffset.y = 0;
        }
    }

    /**
     * Layout must be computed first because the image load and the animation both read imageSize
     * and imageOffset.
     */
    private void refreshSightView() {
        computeImageLayout();
        loadSightImage();
        animateSightImage(true);
        setTitle(sight.displayTitleFor(this, getSightsManager()));
    }

    private void releaseCamera() {
        if (cameraPreview != null) {
            // The preview view is removed as well, so the view added by the next openCamera does
            // not stack on an old one.
            cameraPreview.releaseCamera();
            previewContainer.removeView(cameraPreview);
        }
        if (camera != null) {
            camera.release();
            // Clearing the field lets openCamera's guard open a fresh camera on the next resume.
            camera = null;
        }
    }

    private void initOrientationTracker() {
        orientationTracker = new OrientationTracker(this, OrientationTrackerContract.Mode.LOOK_THROUGH, (SensorManager) getSystemService(Context.SENSOR_SERVICE), new OrientationTrackerContract.Listener() {
            @Override
            public void onOrientationChanged(float[] rotationMatrix) {
                onHeadingChanged();
            }

            @Override
            public void onAccuracyChanged(int accuracy) {
                Log.d("onAccuracyChanged", "" + accuracy);
                // Low readings raise a toast every time, while the alert below appears once per
                // activity instance, since lowAccuracyShown is not saved across recreation.
                if (accuracy <= 2) {
                    Toast.makeText(AugmentedRealityActivity.this, "Genauigkeit: " + accuracy, Toast.LENGTH_LONG).show();
                }
                if (!lowAccuracyShown) {
                    if (accuracy < 2) {
                        lowAccuracyShown = true;
                        showLowAccuracyAlert();
                    }
                }
            }

            @Override
            public void onCompassUnavailable() {
                onNoCompass();
            }
        });
    }

    private void showLowAccuracyAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.augmented_reality_alert_low_accuracy));
        builder.setCancelable(true);
        builder.create().show();

    }

    private void loadSightImage() {
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                animateSightImage(true);
                return false;
            }
        };

        RequestBuilder<Drawable> thumbnailRequest = Glide.with(this)
                .load(sight.getBaseImageFile(getApplicationContext()));
        thumbnailRequest.listener(listener);

        thumbnailRequest.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        });

        // The image is decoded at the computed cover size, and the placeholder shows until it is
        // loaded.
        thumbnailRequest
                .apply(new RequestOptions()
                        .override(imageSize.x, imageSize.y)
                        .placeholder(R.drawable.glide_placeholder))
                .into(sightImage);
    }

    /**
     * Resizes the image view to imageSize, then moves it to imageOffset and fades it to
     * alphaProgress; with instant set, both take 1 ms.
     */
    private void animateSightImage(boolean instant) {
        screenSize = DisplayUtils.getScreenSize(this);

        int width = imageSize.x;
        int duration;
        int height = imageSize.y;

        if (instant) {
            duration = 1;
        } else {
            duration = getResources().getInteger(R.integer.ar_size_animation);
        }

        Animation animation = ViewResizer.animateResize(sightImage, width, height, duration);
        if (animation != null) {
            sightImage.startAnimation(animation);
        }

        // The pivot is set to the view's centre so the reset rotation turns about its middle.
        sightImage.setPivotX(sightImage.getWidth() / 2);
        sightImage.setPivotY(sightImage.getHeight() / 2);
        sightImage
                .animate()
                .x(imageOffset.x)
                .y(imageOffset.y)
                .alpha((float) alphaProgress / 100)
                .rotation(0)
                .setDuration(duration);
    }

    private void startCamera() {
        openCamera();
        animateSightImage(true);
    }

    private void openCamera() {
        // The permission result comes before onResume, and both start the camera: open it once.
        if (camera != null) return;
        // Opens camera 0; when none can be opened, a message appears and camera stays null, so the
        // next resume tries again.
        camera = CameraPreview.openCamera(0);
        if (camera == null) {
            Snackbar.make(previewContainer, R.string.augmented_reality_error_no_camera_found, Snackbar.LENGTH_LONG).show();
            return;
        }
        CameraPreview.setCameraDisplayOrientation(this, 0, camera);
        cameraPreview = new CameraPreview(this, camera);
        previewContainer.addView(cameraPreview);
    }

    /**
     * A tap on the indicator switches between heading-driven and slider-driven opacity; the slider
     * guide appears the first time manual mode is entered.
     */
    private void toggleCompassMode() {
        compassEnabled = !compassEnabled;
        updateControls();
        updateAlpha();
        if (!compassEnabled) {
            showAlphaSliderOnboarding();
        }
    }

    private void toggleOverlayLock() {
        if (overlayLocked) {
            overlayLocked = false;
            resetOverlay();
        } else {
            overlayLocked = true;
            lockOverlay();
        }
    }

    private void resetOverlay() {
        super.showToolbar();
        // The audio button only comes back when the sight has audio.
        if (super.hasAudio()) {
            super.showMainFab();
        }
    }

    private void lockOverlay() {
        super.hideToolbar();
        super.hideMainFab();
    }

    /**
     * While the slider is dragged the toolbar and audio button are hidden, and they return when
     * the drag ends, unless a tap has already locked them hidden.
     */
    private void onSeekStarted() {
        if (!overlayLocked) {
            lockOverlay();
        }
    }

    private void onAlphaSeekStopped() {
        if (!overlayLocked) {
            resetOverlay();
        }
    }

    /**
     * Forces manual mode for the rest of this activity, since noCompass is never reset.
     */
    private void onNoCompass() {
        noCompass = true;
        compassEnabled = false;
        updateAlpha();
        updateControls();
        Snackbar.make(sightImage, R.string.augmented_reality_no_compass, BaseTransientBottomBar.LENGTH_SHORT).show();
    }

    private void updateControls() {
        arrowLeft.setVisibility(View.GONE);
        arrowRight.setVisibility(View.GONE);

        if (compassEnabled && !noCompass) {
            hideAlphaSeekBar();
            showAlphaIndicator();
        } else {
            hideAlphaIndicator();
            // Manual mode starts at least at 30 percent so the overlay stays visible even when the
            // heading had faded it out.
            if (alphaSeekBar.getProgress() < 30) {
                alphaSeekBar.setProgress(30);
            }
            showAlphaSeekBar();
        }
    }

    private void showAlphaIndicator() {
        alphaIndicator.setVisibility(View.VISIBLE);
    }

    private void showAlphaSeekBar() {
        alphaSeekBar.setVisibility(View.VISIBLE);
    }

    private void hideAlphaIndicator() {
        if (alphaIndicator.getVisibility() == View.VISIBLE) {
            alphaIndicator.setVisibility(View.GONE);
        }
    }

    private void hideAlphaSeekBar() {
        if (alphaSeekBar.getVisibility() == View.VISIBLE) {
            alphaSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * In compass mode alphaProgress flows out to the indicator and slider, so manual mode later
     * starts from the last heading value; in manual mode the slider position flows into
     * alphaProgress. Either way the image opacity is set last.
     */
    private void updateAlpha() {
        if (compassEnabled) {
            // At 0 the indicator is hidden and the slider keeps its previous position.
            if (alphaProgress > 0) {
                showAlphaIndicator();
                alphaSeekBar.setProgress(alphaProgress);
            } else {
                hideAlphaIndicator();
            }
            alphaIndicator.setProgress((float) alphaProgress / 100);


            boolean isAtCenter = alphaProgress >= 100;
            // Entering full opacity bounces the indicator up to 120 percent and shows its icon;
            // leaving it shrinks the indicator back and hides the icon.
            if (isAtCenter && !atCenter) {
                alphaIndicator
                        .animate()
                        .scaleX(1.2f)
                        .scaleY(1.2f)
                        .setInterpolator(new BounceInterpolator())
                        .setDuration(getResources().getInteger(R.integer.bounce_animation));
                alphaIndicator.showIcon = true;

                showPlusOnboarding();

            } else if (!isAtCenter && atCenter) {
                alphaIndicator
                        .animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(getResources().getInteger(R.integer.bounce_animation));
                alphaIndicator.showIcon = false;
            }
            atCenter = isAtCenter;

            // Arrows point toward the target until it is almost centred; from 98 percent on both
            // are hidden.
            if (alphaProgress < 98) {
                arrowLeft.setVisibility(targetOnRight ? View.GONE : View.VISIBLE);
                arrowRight.setVisibility(targetOnRight ? View.VISIBLE : View.GONE);
            } else {
                arrowLeft.setVisibility(View.GONE);
                arrowRight.setVisibility(View.GONE);
            }
        } else {
            alphaProgress = alphaSeekBar.getProgress();
        }
        sightImage.setAlpha((float) alphaProgress / 100);
    }

    private void onHeadingChanged() {
        double viewDirection = sight.getViewDirection();
        // The view direction is mapped into -180..180 before subtracting; 350 becomes -10.
        double targetAzimuth = viewDirection > 180 ? viewDirection - 360 : viewDirection;
        double azimuth = orientationTracker.getAzimuth();
        // Worked case: direction 350 (target -10) and azimuth 20 give a difference of -30, so the
        // target lies to the left, the distance of 30 gives opacity 0 and the left arrow shows.
        double difference = targetAzimuth - azimuth;

        // Normalize the angle difference to [-180, 180]
        if (difference > 180) {
            difference -= 360;
        } else if (difference < -180) {
            difference += 360;
        }

        if (compassEnabled) {
            double distance = Math.abs(difference);

            // A positive difference means the target lies clockwise of the current heading.
            targetOnRight = difference > 0;

            // Fully opaque within 12.5 degrees, fading out to transparent at 28 degrees
            if (distance < 12.5) {
                alphaProgress = 100;
            } else if (distance < 25) {
                double fraction = (distance - 12.5d) / 12.5d;
                alphaProgress = (int) (100 - (fraction * 50));
            } else if (distance < 28) {
                double fraction = (distance - 25d) / 3d;
                alphaProgress = (int) (50 - (fraction * 50));
            } else {
                alphaProgress = 0;
            }

            updateAlpha();
        }
    }

    private void showCameraPermissionError() {
        Snackbar.make(previewContainer, R.string.augmented_reality_permission_error_camera, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Builds one radio entry per sight, checks the current one and anchors the popup to the
     * toolbar item found in onCreateOptionsMenu.
     */
    private void showSightSelectionPopup() {
        int sightsCount = sights.size();
        LayoutInflater inflater = getLayoutInflater();
        View popupContent = inflater.inflate(R.layout.ar_sight_selection_popup, null);
        RadioGroup group = popupContent.findViewById(R.id.ar_sight_selection_radio_group);

        for (int i = 0; i < sightsCount; i++) {
            Sight targetSight = sights.get(i);

            View sightSelectionEntry = inflater.inflate(R.layout.ar_sight_selection_entry, null);
            RadioButton button = (AppCompatRadioButton) sightSelectionEntry.findViewById(R.id.ar_sight_selection_entry_button);

            String name = targetSight.displayTitleFor(this, getSightsManager());
            boolean isSelected = targetSight.getId() == sight.getId();
            button.setChecked(isSelected);
            button.setText(name);
            button.setOnCheckedChangeListener((radioButton, checked) -> {
                // Choosing the already shown sight does nothing; any other choice switches the
                // sight and closes the popup.
                if (checked && targetSight.getId() != sight.getId()) {
                    changeSight(targetSight);
                    popup.dismiss();
                }
            });

            // The last entry has no divider below it.
            if (i == sightsCount - 1) {
                sightSelectionEntry.findViewById(R.id.ar_sight_selection_entry_divider).setVisibility(View.GONE);
            }

            group.addView(sightSelectionEntry);
        }

        SimpleTooltip.Builder builder = new SimpleTooltip.Builder(this);
        builder.anchorView(sightSelectionButton);
        builder.gravity(Gravity.BOTTOM);
        builder.animated(false);
        builder.transparentOverlay(true);
        builder.contentView(popupContent, R.id.popup_content_text);
        builder.modal(true);
        builder.dismissOnInsideTouch(false);
        builder.backgroundColor(ContextCompat.getColor(this, R.color.white));
        builder.arrowColor(ContextCompat.getColor(this, R.color.white));
        popup = builder.build();
        popup.show();
    }

    private void sortSights() {
        SightComparator comparator = new SightComparator();
        comparator.sortOrder = SightComparator.SortOrder.AR;
        Collections.sort(sights, comparator);
        if (sights.size() > 1) {
            multipleSights = true;
        }
    }

    /**
     * Puts the current sight and the full list under the keys that onCreate reads.
     */
    public static Intent newIntent(Context context, Sight sight, ArrayList<Sight> sights) {
        Intent intent = new Intent(context, AugmentedRealityActivity.class);
        intent.putExtra(STATE_SIGHT, sight);
        intent.putExtra(STATE_SIGHT + "s", sights);
        return intent;
    }

    private void showAlphaSliderOnboarding() {
        // Each guide sets its flag before showing, so it appears at most once while the preference
        // is kept.
        if (prefs.getBoolean(ONBOARDING_ALPHA_SLIDER, false)) return;
        prefs.putBoolean(ONBOARDING_ALPHA_SLIDER, true);

        GuideTarget target = new GuideTarget(alphaSeekBar, getString(R.string.onboarding_augmented_reality_alpha_slider), Gravity.TOP);
        GuideDialogs.showGuide(this, target, null);
    }

    private void showMultipleSightsOnboarding() {
        if (prefs.getBoolean(ONBOARDING_MULTIPLE_SIGHTS, false)) return;
        prefs.putBoolean(ONBOARDING_MULTIPLE_SIGHTS, true);

        GuideTarget target = new GuideTarget(sightSelectionButton, getString(R.string.onboarding_augmented_reality_multiple_sights), Gravity.BOTTOM);
        GuideDialogs.showGuide(this, target, null);
    }

    private void showPlusOnboarding() {
        if (prefs.getBoolean(ONBOARDING_PLUS, false)) return;
        prefs.putBoolean(ONBOARDING_PLUS, true);

        GuideTarget target = new GuideTarget(alphaIndicator, getString(R.string.onboarding_augmented_reality_plus), Gravity.TOP);
        GuideDialogs.showGuide(this, target, null);
    }
}
