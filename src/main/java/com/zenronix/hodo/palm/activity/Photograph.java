package com.zenronix.hodo.palm.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenronix.hodo.palm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 拍照界面：预览相机画面，拍下后把 JPEG 存到 SD 卡并以 RESULT_OK 返回其路径（extra "path"）。
 */
public class Photograph extends Activity implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photograph);
        ((TextView) findViewById(R.id.text)).setText(getIntent().getStringExtra("take_type"));
        ((SurfaceView) findViewById(R.id.previewSV)).getHolder().addCallback(this);
        findViewById(R.id.takephoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    v.setEnabled(false);
                    camera.takePicture(null, null, jpegCallback);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            startPreview();
        } catch (RuntimeException e) {
            Log.e("Photograph", "无法打开相机", e);
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        if (camera == null || holder == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("Photograph", "预览失败", e);
        }
    }

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera c) {
            File dir = new File(Environment.getExternalStorageDirectory(), "hongdoupalm/photo");
            dir.mkdirs();
            File file = new File(dir, System.currentTimeMillis() + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(data);
                out.close();
                setResult(RESULT_OK, new Intent().putExtra("path", file.getPath()));
                finish();
            } catch (IOException e) {
                Log.e("Photograph", "保存照片失败", e);
                Toast.makeText(Photograph.this, "保存照片失败", Toast.LENGTH_SHORT).show();
                findViewById(R.id.takephoto).setEnabled(true);
            }
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }
}
