/*
 * Shows a live front-camera preview on a TextureView that the user can pause, zoom with a seek bar
 * and drag by touch. onCreate builds the view and wires the seek bar and the play/pause button.
 * onResume either asks for the camera permission or wires the close and reset buttons, and it
 * opens the camera when the surface already exists. onSurfaceTextureAvailable opens the camera and
 * starts the preview. Zoom and drag both edit one shared Matrix, transform, and clamp its offset
 * the same way, while camera, cameraParameters and previewRunning hold the camera state until
 * releaseCamera or onSurfaceTextureDestroyed clears it.
 */
package com.lansator.sublauncher.sidelauncher;

import com.lansator.sublauncher.R;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lansator.sublauncher.controller.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Front-camera mirror screen. The preview is drawn on a TextureView that can be zoomed with the
 * seek bar and dragged by touch. The activity finishes itself in onPause, except while the camera
 * permission is asked, so every launch starts with a fresh camera and transform.
 */
public class MirrorQuickActivity extends Activity implements TextureView.SurfaceTextureListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Built in code in onCreate rather than taken from the layout; the appearance and loss of its
     * SurfaceTexture drive opening and releasing the camera.
     */
    private TextureView preview;
    private Camera camera;
    /**
     * Parameters read when the camera is opened, with the largest preview size set; they are
     * written back to the camera before release.
     */
    private Camera.Parameters cameraParameters;
    /**
     * Set true only after startPreview in onSurfaceTextureAvailable, and cleared by releaseCamera
     * so the parameters are written back only once.
     */
    private boolean previewRunning = false;
    private ImageButton toggleButton = null;
    SeekBar zoomSeekBar = null;

    /**
     * Play/pause state of the toggle button; it decides whether the next tap stops or starts the
     * preview, and opening the camera sets it true.
     */
    private boolean mirrorEnabled = false;

    private static final long[] defaultPattern = {0, 1, 40, 41};

    /**
     * Reads an int-array resource and widens each element to long, because Vibrator patterns are
     * long[]. If the resource is missing it returns the static defaultPattern itself, not a copy,
     * so changing the result would also change the default for later calls.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LightChangeActivity", "Vibrate pattern missing, using default", e);
        }
        if (pattern == null) {
            return defaultPattern;
        }
        long[] tmpPattern = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmpPattern[i] = pattern[i];
        }
        return tmpPattern;
    }

    /**
     * Writes the saved parameters back only while the preview is marked running, then stops,
     * releases and nulls the camera. The null lets onSurfaceTextureAvailable open a new camera,
     * and a second call does nothing.
     */
    public void releaseCamera() {
        if(camera != null) {
            if(previewRunning) {
                previewRunning = false;
                camera.setParameters(cameraParameters);
            }
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // フロントカメラのIDを取得する
    int findFrontCameraId() {
        // Scans ids 0 to getNumberOfCameras()-1 and returns the first front-facing one, or -1 when
        // there is none, for example on a device with only a back camera; onResume tests for -1.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for(int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                return id;
            }
        }
        return -1;
    }

    // 　縦横変更時のイベント。
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Portrait uses the same 90-degree rotation that onSurfaceTextureAvailable sets at open,
        // and landscape uses 0; any other orientation value leaves the camera unchanged. Both
        // branches return early when the camera or the view is not there yet.
        if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
            if (camera==null) return;
            camera.setDisplayOrientation(90);
            if (preview == null) return;
            preview.invalidate();
        }else if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
            if (camera==null) return;
            camera.setDisplayOrientation(0);
            if (preview == null) return;
            preview.invalidate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logWithCaller(Log.ERROR, "LightChangeActivity!");
        int apiLevel = Build.VERSION.SDK_INT;
        // TextureView needs API 14, so older devices end here before any view is built.
        if (apiLevel <= 13) {
            finish();
            return;
        }

        // 振動
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        long[] vibratePattern;
        vibratePattern = loadVibratePattern(R.array.config_defaultKeyVibePattern);

        // プレビュー等
        {
            setContentView(R.layout.mirror);
            // The TextureView is added to the layout container, centered at wrap-content size, so
            // the zoom and drag clamps measure against its own width and height.
            preview = new TextureView(this) ;
            LinearLayout mirror_preview_layout = (LinearLayout)findViewById(R.id.mirror_preview_layout);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT) ;
            params.gravity = android.view.Gravity.CENTER ;
            mirror_preview_layout.addView(preview, params) ;

            if ( android.os.Build.VERSION.SDK_INT >= 11 ) {
                // A TextureView draws only in a hardware-accelerated window.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }

            // The listener is registered before the surface exists, so the first
            // onSurfaceTextureAvailable call opens the camera.
            preview.setSurfaceTextureListener(this);
            zoomSeekBar = (SeekBar)findViewById(R.id.mirror_zoom);
            // Set before the listener is attached, so no callback fires here and the transform
            // stays the identity at scale 1.0.
            zoomSeekBar.setProgress(0);
            zoomSeekBar.setOnSeekBarChangeListener(this);
            toggleButton = (ImageButton)findViewById(R.id.mirror_toggle_button);
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping only stops or restarts the preview on the open camera and does not
                    // release it; with no camera, only the flag and the icon change.
                    if(mirrorEnabled) {
                        // 止める
                        mirrorEnabled = false;
                        if(camera != null) {
                            camera.stopPreview();
                        }
                        toggleButton.setImageDrawable(null);
                        toggleButton.setImageResource(R.drawable.play);
                    }else {
                        // 始める
                        mirrorEnabled = true;
                        if(camera != null) {
                            camera.startPreview();
                        }
                        toggleButton.setImageDrawable(null);
                        toggleButton.setImageResource(R.drawable.pause);
                    }
                }
            });

        }

        // 初期値の読み込み
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        // Leaving the screen releases the camera and ends the activity. The close button reuses
        // this path by calling onPause directly. The camera permission dialog pauses it as well;
        // then the activity stays, so that the answer can open the mirror.
        super.onPause();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // releaseCamera nulls the field, so a later onSurfaceTextureDestroyed finds nothing left
        // to release.
        if(camera != null){
            camera.setParameters(cameraParameters);
            releaseCamera();
        }
        finish();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // zoom calc
        {
            // Scale is absolute, not cumulative: progress 0 gives 1.10 and progress 40 gives 1.50.
            // It replaces the scale entries of the matrix and keeps the current translation.
            float scale = (float)(110 + progress)/100.0f;
            float[] values = new float[9];
            transform.getValues(values);
            values[Matrix.MSCALE_X] = scale;
            values[Matrix.MSCALE_Y] = scale;
            int width = preview.getWidth();
            int height = preview.getHeight();
            // Keeps at least a third of the view on screen. A left shift may not put the right
            // edge below width/3, and a right shift may not pass 2*width/3. With width 900 and
            // scale 1.5, the offset X stays between -1050 and 600. width/3 is integer division, so
            // width 1000 gives 333.
            if(values[Matrix.MTRANS_X] < 0){
                if(values[Matrix.MTRANS_X] + width * scale < width / 3){
                    values[Matrix.MTRANS_X] = -width * scale + width / 3;
                }
            }else{
                if(values[Matrix.MTRANS_X] > width * 2 / 3){
                    values[Matrix.MTRANS_X] = width * 2 / 3;
                }
            }
            if(values[Matrix.MTRANS_Y] < 0){
                if(values[Matrix.MTRANS_Y] + height * scale < height / 3){
                    values[Matrix.MTRANS_Y] = -height * scale + height / 3;
                }
            }else{
                if(values[Matrix.MTRANS_Y] > height * 2 / 3){
                    values[Matrix.MTRANS_Y] = height * 2 / 3;
                }
            }
            // The same matrix object is written back and handed to the view, so a later drag
            // continues from this zoom.
            transform.setValues(values);
            preview.setTransform(transform);
            preview.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    // OnSurfaceTextureListener
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The camera is opened only once, and only with the camera permission; later surface
        // callbacks reuse it. A surface that came before the permission is taken up in onResume.
        if(camera == null && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            camera = Camera.open(findFrontCameraId());
            cameraParameters = camera.getParameters();

            List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
            int	resolusion = 0;
            int	index = 0;
            // Picks the supported preview size with the most pixels, keeping the first one on a
            // tie; 1920x1080 (2,073,600) beats 1280x720 (921,600).
            for (int i = 0; i < previewSizes.size(); i++) {
                Camera.Size size = previewSizes.get(i);
                if (resolusion < size.width * size.height) {
                    index = i;
                    resolusion = size.width * size.height;
                }
            }
            Camera.Size	size = previewSizes.get(index);
            int previewWidth = size.width;
            int previewHeight = size.height;
            cameraParameters.setPreviewSize(previewWidth, previewHeight);
            camera.setParameters(cameraParameters);
            // 90 degrees matches the portrait layout at start; onConfigurationChanged changes it
            // later.
            camera.setDisplayOrientation(90);

            try {
                camera.setPreviewTexture(surface);
            } catch(IOException ioe) {
            }
            camera.startPreview();
            // The preview is already running, so the toggle is set to pause and the first tap
            // stops it.
            mirrorEnabled = true;
            toggleButton.setImageResource(R.drawable.pause);
            previewRunning = true;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releases the camera without writing the parameters back, so a surface that appears later
        // opens a new camera.
        if(camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is the one onResume passes to requestPermissions.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant, this wires the same close and reset buttons as the granted
                    // branch of onResume.
                    final Button button = (Button)findViewById(R.id.mirror_close_button);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPause();
                        }
                    });

                    final Button defaultButton = (Button)findViewById(R.id.mirror_zoom_default_button);
                    defaultButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            zoomSeekBar.setProgress(0);
                            transform = new Matrix();
                            preview.setTransform(transform);
                            preview.invalidate();
                        }
                    });

                } else {
                    // A denial, or a cancelled request with empty results, closes the mirror.
                    finish();
                }
            }
        }
    }
    @Override
    protected void onResume() {
        // With no front camera, a toast is shown and the activity finishes before any permission
        // is asked.
        if(findFrontCameraId() == -1){
            // 前向きカメラ無し
            Toast.makeText(getApplicationContext(),getString(R.string.mirror_no_camera),Toast.LENGTH_SHORT).show();
            finish();
        }
        // The permission dialog pauses the activity, and onPause returns early while the
        // permission is missing, so the activity is still there to receive the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }else {
            final Button button = (Button)findViewById(R.id.mirror_close_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPause();
                }
            });

            final Button defaultButton = (Button)findViewById(R.id.mirror_zoom_default_button);
            defaultButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setProgress(0) calls onProgressChanged when the progress changes, which
                    // writes scale 1.10 into the old matrix. The matrix is then replaced by the
                    // identity, so the reset view ends at scale 1.0 with no offset.
                    zoomSeekBar.setProgress(0);
                    transform = new Matrix();
                    preview.setTransform(transform);
                    preview.invalidate();
                }
            });
            // A surface that already exists gets no new availability callback, so it is handed
            // over by hand; the camera == null check inside stops a second open.
            if (preview.isAvailable()) {
                onSurfaceTextureAvailable(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
            }
        }

        super.onResume();
    }

    /**
     * Raw screen position of the previous DOWN or MOVE, used as the start point of the next drag
     * step.
     */
    int lastX, lastY;
    /**
     * Shared by the drag, the zoom and the reset button; the reset button replaces it with a new
     * identity matrix.
     */
    Matrix transform = new Matrix();
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
            {
                // Moves the image by the finger's travel: going from x 500 to 530 shifts it 30 px
                // right. DOWN only records the point, so the first MOVE does not jump from an old
                // position.
                transform.postTranslate(-(lastX - x), -(lastY - y));
                float[] values = new float[9];
                transform.getValues(values);
                int width = preview.getWidth();
                int height = preview.getHeight();
                // The scale is read from the matrix, so the clamp below uses the current zoom,
                // with the same bounds as onProgressChanged.
                float scale = values[Matrix.MSCALE_X];
                if(values[Matrix.MTRANS_X] < 0){
                    if(values[Matrix.MTRANS_X] + width * scale < width / 3){
                        values[Matrix.MTRANS_X] = -width * scale + width / 3;
                    }
                }else{
                    if(values[Matrix.MTRANS_X] > width * 2 / 3){
                        values[Matrix.MTRANS_X] = width * 2 / 3;
                    }
                }
                if(values[Matrix.MTRANS_Y] < 0){
                    if(values[Matrix.MTRANS_Y] + height * scale < height / 3){
                        values[Matrix.MTRANS_Y] = -height * scale + height / 3;
                    }
                }else{
                    if(values[Matrix.MTRANS_Y] > height * 2 / 3){
                        values[Matrix.MTRANS_Y] = height * 2 / 3;
                    }
                }
                transform.setValues(values);
                preview.setTransform(transform);
                preview.invalidate();
                break;
            }
            default:
                // Other actions such as UP return here without updating lastX and lastY; the
                // method returns false in every case.
                return false;
        }
        lastX = x;
        lastY = y;
        return false;
    }
}
