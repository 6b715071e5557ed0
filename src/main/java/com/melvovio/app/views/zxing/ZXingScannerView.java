package com.melvovio.app.views.zxing;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melvovio.app.utils.SharedPreferenceHelper;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview that reads bar codes and QR codes. Each preview frame is decoded with zxing; the
 * first code found stops the preview and goes to the result handler. Scanning starts again with
 * stopCamera and startCamera. The camera used (front or back) is the last one chosen with
 * changeCamera. A tap on the preview makes the camera focus.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    @Nullable private SurfaceView preview;
    @Nullable private Camera camera;
    @Nullable private ResultHandler resultHandler;
    private boolean surfaceReady;
    private boolean autoFocus = true;
    private boolean flash;

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupLayout() {
        removeAllViews();
        preview = new SurfaceView(getContext());
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                focus();
            }
        });
    }

    public void setResultHandler(@Nullable ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        if (camera != null) return;
        if (preview == null) setupLayout();

        camera = CameraUtils.getCameraInstance(findCameraId());
        if (camera == null) return;
        camera.setDisplayOrientation(isPortrait() ? 90 : 0);
        applyParameters();
        camera.setOneShotPreviewCallback(this);
        if (surfaceReady) startPreview();
    }

    public void stopCamera() {
        if (camera == null) return;
        camera.setOneShotPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Switches between the front and the back camera and remembers the choice.
     */
    public void changeCamera() {
        SharedPreferenceHelper.Camera.toggleLastUsedCamera(getContext());
        stopCamera();
        startCamera();
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        applyParameters();
    }

    public boolean isFlashSupported() {
        if (camera == null) return false;
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean getFlash() {
        return flash;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
        applyParameters();
    }

    @Override
    public void onPreviewFrame(byte[] data, @NonNull Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // In portrait the camera still delivers landscape frames; turned upright, bar codes held
        // upright read across the frame.
        if (isPortrait()) {
            data = rotate(data, width, height);
            width = size.height;
            height = size.width;
        }

        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
        } catch (ReaderException e) {
            result = null;
        } finally {
            reader.reset();
        }

        if (result == null) {
            frameCamera.setOneShotPreviewCallback(this);
        } else {
            frameCamera.stopPreview();
            if (resultHandler != null) resultHandler.handleResult(result);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) camera.stopPreview();
    }

    private void startPreview() {
        if (camera == null || preview == null) return;
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void focus() {
        if (camera == null) return;
        try {
            // In continuous mode the focus lock is let go again at once, so continuous focus goes on
            // after the tap; in plain auto mode the lens stays where it focused.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera focused) {
                    if (autoFocus) focused.cancelAutoFocus();
                }
            });
        } catch (RuntimeException e) {
            // The preview is not running.
        }
    }

    private void applyParameters() {
        if (camera == null) return;
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            }
            String focusMode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The camera facing the stored choice, or -1 (the first back camera) when there is none.
     */
    private int findCameraId() {
        int facing = SharedPreferenceHelper.Camera.FRONT_CAMERA.equals(SharedPreferenceHelper.Camera.getLastUsedCamera(getContext()))
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) return i;
        }
        return -1;
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Turns the luminance plane of a frame a quarter turn clockwise.
     */
    @NonNull
    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        return rotated;
    }
}
