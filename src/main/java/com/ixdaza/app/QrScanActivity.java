/*
 * Shows a full-screen camera preview with a square target frame, a bottom hint and a cancel
 * button, and hands the scanned link back to the caller as the activity result. The camera opens
 * only when the activity is resumed, the preview surface exists and no result has been chosen.
 * onResume and surfaceCreated both try to open it, and onPause, surfaceDestroyed and onDestroy
 * release it. Frames are taken one at a time: a one-shot preview callback passes the bytes to a
 * single background decoder thread. The decoder posts its text back to the main thread, which
 * either finishes or asks for the next frame.
 */
package com.ixdaza.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Full-screen camera viewfinder for QR codes that carry a HATER VPN link
 * (ixdaza://receive?...).
 *
 * Uses the deprecated android.hardware.Camera API.
 *
 * Result contract:
 *   setResult(RESULT_OK, data.putExtra(EXTRA_TEXT, "ixdaza://receive?...")),
 *   or setResult(RESULT_CANCELED, data.putExtra(EXTRA_ERROR, message)) on failure.
 */
public final class QrScanActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Result extra keys: success puts the scanned text under EXTRA_TEXT with RESULT_OK, and fail
     * puts a message under EXTRA_ERROR with RESULT_CANCELED.
     */
    static final String EXTRA_TEXT  = "text";
    static final String EXTRA_ERROR = "error";

    private SurfaceView preview;
    private TextView hint;
    private Camera camera;
    /**
     * Preview size actually set on the camera; requestFrame copies these so the decoder reads each
     * frame's bytes with the same width and height.
     */
    private int    previewWidth;
    private int    previewHeight;
    /**
     * True only when the camera offers plain auto focus but neither continuous mode, so focusAgain
     * has to retrigger focus itself.
     */
    private boolean autoFocusLoop;
    /**
     * Set once a result is chosen or the activity is destroyed; open, handle, fail, focusAgain and
     * the frame callback all stop when it is set, so only the first result is kept.
     */
    private boolean done;
    /**
     * resumed and surfaceReady are the two conditions open needs; whichever becomes true last
     * actually opens the camera.
     */
    private boolean resumed;
    private boolean surfaceReady;

    /** Decodes frames off the main thread. */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                @Override public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "hater-qr-decode");
                    t.setDaemon(true);
                    return t;
                }
            });
    /**
     * Main-looper handler for focus retries and decode results; release clears its whole queue,
     * which also drops results not yet handled.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        preview = new SurfaceView(this);
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Square cut-out so the scan target is unambiguous.
        int box = Math.round(Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels) * 0.62f);
        // box is 62% of the shorter screen side, e.g. 1080x2340 px gives round(669.6) = 670 px; it
        // is only a visual guide, since decoding uses the whole frame.
        View frame = new View(this);
        GradientDrawable stroke = new GradientDrawable();
        stroke.setCornerRadius(dp(18));
        stroke.setStroke(dp(3), 0xFFF5CF78);
        // Transparent fill so only the stroke is drawn and the preview shows through the target.
        stroke.setColor(0x00000000);
        frame.setBackground(stroke);
        root.addView(frame, new FrameLayout.LayoutParams(box, box, Gravity.CENTER));

        hint = new TextView(this);
        hint.setText("Наведите камеру на QR-код на экране телевизора или другого устройства");
        hint.setTextColor(0xFFFFFFFF);
        hint.setTextSize(15f);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(20), dp(14), dp(20), dp(14));
        hint.setBackgroundColor(0xB3000000);
        root.addView(hint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        Button cancel = new Button(this);
        cancel.setText("Отмена");
        cancel.setAllCaps(false);
        cancel.setTextColor(0xFFFFFFFF);
        cancel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        GradientDrawable pill = new GradientDrawable();
        pill.setCornerRadius(dp(14));
        pill.setColor(0x99000000);
        cancel.setBackground(pill);
        // Finishing without setResult leaves the default RESULT_CANCELED with no error extra,
        // which tells the caller the user backed out.
        cancel.setOnClickListener(v -> finish());
        // Kept in a local so the insets listener below can change its top margin later.
        FrameLayout.LayoutParams cancelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), Gravity.TOP | Gravity.START);
        cancelLp.setMargins(dp(16), dp(16), 0, 0);
        root.addView(cancel, cancelLp);

        // Keep the cancel button and the hint clear of the system bars and the
        // display cutout; the insets are passed on unchanged.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // System-window insets serve as the fallback; from API 30 they are replaced by system
            // bars plus display cutout.
            int legacyTop = insets.getSystemWindowInsetTop();
            int legacyBottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                legacyTop = bars.top;
                legacyBottom = bars.bottom;
            }
            // Move the cancel pill below the status bar/camera cutout, and give
            // the bottom hint strip its own clearance across the gesture-nav bar.
            cancelLp.topMargin = dp(16) + legacyTop;
            // Setting the params again makes the changed margin take effect.
            cancel.setLayoutParams(cancelLp);
            // Only the bottom padding grows, e.g. 14 dp at density 3 is 42 px, plus a 48 px
            // navigation bar gives 90 px.
            hint.setPadding(dp(20), dp(14), dp(20), dp(14) + legacyBottom);
            return insets;
        });

        setContentView(root);
        // surfaceCreated then sets surfaceReady and calls open.
        preview.getHolder().addCallback(this);
    }

    @Override public void onResume() {
        super.onResume();
        // Set before open so its guard passes when the surface already exists.
        resumed = true;
        open();
    }

    @Override public void onPause() {
        // Cleared first so a surfaceCreated arriving while paused cannot reopen the camera.
        resumed = false;
        release();
        super.onPause();
    }

    @Override public void onDestroy() {
        // Set before release so a decode result posted after release is ignored by handle.
        done = true;
        release();
        // Drops queued decodes; a frame callback that arrives later gets
        // RejectedExecutionException, which requestFrame ignores.
        decoder.shutdownNow();
        super.onDestroy();
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        open();
    }

    /**
     * Nothing to do: the preview size comes from the camera's own list, not from the surface size.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The preview display is gone, so the camera is released; the next surfaceCreated reopens
        // it.
        release();
    }

    /**
     * Converts dp to pixels, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void open() {
        // Returns early when already open or a precondition is missing, so calls from both
        // onResume and surfaceCreated open the camera once.
        if (camera != null || !surfaceReady || !resumed || done) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail("Нет доступа к камере. Разрешите камеру для HATER VPN и повторите.");
            return;
        }
        // Back-facing camera, else any camera, else -1.
        int index = backCamera();
        if (index < 0) {
            fail("На этом устройстве нет камеры. Отправляйте подписку с телефона.");
            return;
        }
        // Any failure while opening, configuring or starting the preview lands in the catch, which
        // releases a partly opened camera and reports an error result.
        try {
            camera = Camera.open(index);
            Camera.Parameters p = camera.getParameters();

            Camera.Size size = pickSize(p.getSupportedPreviewSizes());
            p.setPreviewSize(size.width, size.height);
            previewWidth = size.width;
            previewHeight = size.height;

            // Focus preference: continuous picture, then continuous video, then auto with the
            // retrigger loop; if none is offered the focus mode is left unchanged.
            List<String> modes = p.getSupportedFocusModes();
            // Reset because open runs again after every release.
            autoFocusLoop = false;
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusLoop = true;
            }

            // Parameters must be applied before the preview starts.
            camera.setParameters(p);
            camera.setDisplayOrientation(displayOrientation(index));
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            // The first focus attempt comes 300 ms after the preview starts; focusAgain then
            // repeats every 2 s.
            if (autoFocusLoop) main.postDelayed(this::focusAgain, 300);
            // Starts the frame-by-frame decode chain.
            requestFrame();
        } catch (Exception e) {
            release();
            fail("Камера занята другим приложением или недоступна. Закройте его и повторите.");
        }
    }

    /**
     * Triggers one auto-focus and reschedules itself 2 s after it completes or throws; the loop
     * ends when the camera is gone or done is set, and release cancels a pending retry.
     */
    private void focusAgain() {
        if (camera == null || done || !autoFocusLoop) return;
        try {
            camera.autoFocus((ok, c) -> main.postDelayed(this::focusAgain, 2_000));
        } catch (RuntimeException ignored) {
            main.postDelayed(this::focusAgain, 2_000);
        }
    }

    /**
     * Registers a one-shot callback, so at most one frame is being decoded; handle asks for the
     * next one after each result.
     */
    private void requestFrame() {
        if (camera == null || done) return;
        // Captured now so the callback decodes with the size in effect when the frame was
        // requested.
        final int w = previewWidth;
        final int h = previewHeight;
        camera.setOneShotPreviewCallback((data, cam) -> {
            // cam != camera drops a frame from a camera that has since been released or replaced.
            if (data == null || cam != camera || done) return;
            try {
                decoder.execute(() -> {
                    // The luminance source spans the whole frame, with no crop and no horizontal
                    // flip.
                    String text = QrCodes.decode(new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false));
                    // Posted back to the main thread because handle touches views, the result and
                    // the camera.
                    main.post(() -> handle(text));
                });
            } catch (RejectedExecutionException ignored) {
            }
        });
    }

    /**
     * A null text means nothing to report and simply requests another frame; other text continues
     * scanning unless it starts with TransferCode.PREFIX.
     */
    private void handle(String text) {
        if (done) return;
        if (text != null && text.startsWith(TransferCode.PREFIX)) {
            // done is set before setResult so any later handle or fail call returns at once.
            done = true;
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_TEXT, text));
            finish();
            return;
        }
        if (text != null) hint.setText("Это не код приёма HATER VPN. Наведите камеру на код, который показывает телевизор или другое устройство.");
        requestFrame();
    }

    /**
     * Sets RESULT_CANCELED with the message only for the first call; later calls are ignored
     * because done is already set.
     */
    private void fail(String message) {
        if (done) return;
        done = true;
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, message));
        finish();
    }

    /**
     * Removes every pending main-thread message, including focus retries and posted decode
     * results, before releasing the camera; camera becomes null so open can reopen it.
     */
    private void release() {
        main.removeCallbacksAndMessages(null);
        if (camera == null) return;
        try {
            camera.setPreviewCallback(null);
            // A camera in a bad state may throw here; the error is ignored so release and the null
            // reset still run.
            camera.stopPreview();
        } catch (RuntimeException ignored) {
        }
        camera.release();
        camera = null;
    }

    /**
     * Returns the first back-facing index, otherwise the first camera of any facing, e.g. [front,
     * back] gives 1 and [front] gives 0; with no cameras it returns -1.
     */
    private static int backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int fallback = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
            if (fallback < 0) fallback = i;
        }
        return fallback;
    }

    /** Picks the size closest to 1280x720 among those of at least 640x480; falls back to the first one. */
    private static Camera.Size pickSize(List<Camera.Size> sizes) {
        // Starting from the first size means a size is returned even when none reaches 640x480.
        Camera.Size best = sizes.get(0);
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size s : sizes) {
            if (s.width < 640 || s.height < 480) continue;
            // Compares pixel areas in long arithmetic against 921600: 960x720 (diff 230400) beats
            // 1920x1080 (diff 1152000), and ties keep the earlier size.
            long diff = Math.abs((long) s.width * s.height - 1280L * 720L);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = s;
            }
        }
        return best;
    }

    /**
     * Degrees to rotate the preview for the current screen rotation; a back camera with
     * orientation 90 gives 90 in portrait and 0 at ROTATION_90, and a front camera with
     * orientation 270 gives 90 in portrait, mirrored.
     */
    private int displayOrientation(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        // From API 30 the activity's own display is used; when it is null, or on older versions,
        // the window manager's default display is used.
        Display d = Build.VERSION.SDK_INT >= 30 && getDisplay() != null
                ? getDisplay()
                : getWindowManager().getDefaultDisplay();
        int rotation = d.getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90
                : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
    }
}
