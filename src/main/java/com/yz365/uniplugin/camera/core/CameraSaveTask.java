/*
 * Saves a bitmap off the main thread. doInBackground compresses it at JPEG quality 100 into a
 * caller-named file under the app's external pictures directory and returns the absolute path or
 * null. onPostExecute then passes a non-null path to the listener on the main thread.
 */
package com.yz365.uniplugin.camera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 在后台把照片以 JPEG 写入应用的图片目录，完成后在主线程回调文件的绝对路径；写入失败时不回调。
 */
public class CameraSaveTask extends AsyncTask<Void, Void, String> {

    private final Context mContext;
    private final Bitmap mBitmap;
    private final String mFileName;
    private final OnPictureSavedListener mListener;

    public CameraSaveTask(Context context, Bitmap bitmap, String fileName, OnPictureSavedListener listener) {
        mContext = context;
        mBitmap = bitmap;
        mFileName = fileName;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // An existing file of the same name is overwritten, because FileOutputStream truncates it.
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), mFileName);
        try (OutputStream out = new FileOutputStream(file)) {
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // Null marks failure, and onPostExecute turns it into no callback at all.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // A null listener is allowed; the file is still written.
        if (path != null && mListener != null) {
            mListener.onPictureSaved(path);
        }
    }

    public interface OnPictureSavedListener {
        void onPictureSaved(String path);
    }
}
