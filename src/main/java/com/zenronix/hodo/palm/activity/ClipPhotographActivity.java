/*
 * Lets the user crop an image, whose file path arrives in the launching intent's "path" extra,
 * with ClipImageLayout and returns the path of a saved JPEG to the caller. Confirming clips a
 * bitmap and writes it to a timestamped file in a tmp folder. The clip is accepted only if that
 * file exceeds 50 KB. An accepted clip is re-encoded into a tmps folder, and its path goes back as
 * the "path1" extra with RESULT_OK. The static savatar field carries the current output path from
 * saveBitmapFile to the size check and then to getimage, so these must run in that order.
 */
package com.zenronix.hodo.palm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zenronix.hodo.palm.R;
import com.zenronix.hodo.palm.picture.ClipImageLayout;
import com.zenronix.hodo.palm.picture.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

// 此Activity是直接从图库里面取出图片借助于ClipImageLayout进行图片的剪切、查看、保存等功能
public class ClipPhotographActivity extends Activity {
	private ClipImageLayout mClipImageLayout;
	private Button bt_cancel;
	private Button bt_ok;
	private String tempCropFilePath;
	private Bitmap bitmap;
	private Context context;// 当前Activity 
	/**
	 * Static, so every instance shares it; saveBitmapFile sets it to the saved clip, getimage
	 * replaces it, and the click handler reads it back as the result path.
	 */
	private static String savatar;// 剪切之后的图片路径 
	private File favatar;// 剪切之后的图片
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_clip);
		
		// 保存Activity 
		this.context = this;
		init();
		
	}

	/**
	 * 初始化控件
	 * */
	private void init(){
		bt_cancel = (Button) findViewById(R.id.bt_photo_cancle);
		bt_ok = (Button) findViewById(R.id.bt_photo_ok);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a "path" extra; with no extras at all, extras is null
		// and this call throws a NullPointerException.
		String path = (String) extras.get("path");
		mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
		mClipImageLayout.setHorizontalPadding(1);
		mClipImageLayout.setProportion(4, 3);
		mClipImageLayout.setImageDrawable(path);
		LogUtils.d("获取地址 = "+tempCropFilePath);
		
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bitmap = mClipImageLayout.clip();
				if (bitmap != null) {
					saveBitmapFile(bitmap);
					File savedFile = new File(savatar);
					// Integer division floors the size: 51199 bytes give 49 and 51200 give 50, so
					// both are rejected, while 52224 give 51 and pass.
					long kilobytes = savedFile.length() / 1024;
					if (kilobytes > 50) {
						// Replaces savatar with the re-encoded copy's path (kept when that copy
						// can't be written), so that path is what the caller receives as path1.
						getimage(savatar);
						Intent intent = new Intent();
						intent.putExtra("path1", savatar);
						setResult(RESULT_OK, intent);
						finish();
						// Runs after finish() so the clipped bitmap is freed at once; the later
						// onDestroy call then finds bitmap null and does nothing.
						recycle();	
					} else {
						Toast.makeText(ClipPhotographActivity.this, 
								"您选择的图片小于50KB,请重新选择图片！！！！",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
	
	//保存图片到本地
	public static File saveBitmapFile(Bitmap bitmap) {
		Log.e("saveBitmapFile", "=======进入bitmap转file的方法=======");
		// Holds the directory first and becomes the full file path below; the file name is the
		// current time in milliseconds plus ".jpg".
		savatar = Environment.getExternalStorageDirectory().toString()
				+ "/hongdoupalm/tmp/";
		File dir = new File(savatar);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Date date = new Date();
		String str = date.getTime() + ".jpg";
		savatar = savatar + str;
		File file = new File(savatar);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// Quality 100 asks for the highest JPEG quality; a write failure is only printed, and
			// the File is returned whether or not it was written.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	} 
	
	private void getimage(String savaPath) {
		Log.e("getimage", "=======进入图片压缩并保存到生成的文件夹里面=======");
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int inSampleSize = 1;
		int maxOutRange = 100;
		BitmapFactory.Options factory = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns no
		// pixels.
		factory.inJustDecodeBounds = true;

		Bitmap bitmap = BitmapFactory.decodeFile(savaPath, factory);

		factory.inJustDecodeBounds = false;

		int bitmapWidth = factory.outWidth;
		int bitmapHeight = factory.outHeight;

		// A sample size of 1 decodes at full resolution, so the copy keeps the clip's pixel
		// dimensions.
		factory.inSampleSize = inSampleSize;

		bitmap = BitmapFactory.decodeFile(savaPath, factory);
		// Encodes into memory before the target file is opened, so the tmps file is only created
		// once the bytes exist.
		bitmap.compress(Bitmap.CompressFormat.JPEG, maxOutRange, outputStream);
		savatar = Environment.getExternalStorageDirectory().toString()
				+ "/hongdoupalm/tmps/";
		favatar = new File(savatar);
		if (!favatar.exists()) {
			favatar.mkdirs();
		}
		Date date = new Date();
		String str = date.getTime() + ".jpg";
		savatar = savatar + str;
		favatar = new File(savatar);
		try (FileOutputStream fstream = new FileOutputStream(favatar)) {
			fstream.write(outputStream.toByteArray(), 0, outputStream
					.toByteArray().length);
			fstream.flush();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			savatar = savaPath; // 未写成，仍交回原图
		} catch (IOException e) {
			e.printStackTrace();
			savatar = savaPath; // 未写成，仍交回原图
		}
	}
	
	@Override
	protected void onDestroy() {
		recycle();
		super.onDestroy();
	}

	/**
	 * 回收剪切得到的bitmap
	 */
	public void recycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
			// Requests a garbage collection after the bitmap's pixel memory has been released.
			System.gc();
		}
	}
}
