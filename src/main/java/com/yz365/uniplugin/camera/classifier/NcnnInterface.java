/*
 * A JNI bridge to the ClassifyNcnn native library, which is loaded when the class initialises;
 * model paths go in comma-joined, and detection results come back as strings.
 */
package com.yz365.uniplugin.camera.classifier;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class NcnnInterface {

  //本地方法声明
  public native boolean InitFromPath(String paths);

  public native boolean InitFromAsset(AssetManager mgr, String paths);

  public native String Detect(Bitmap bitmap, boolean useGPU);

  //在加载类时加载库
  static {
    System.loadLibrary("ClassifyNcnn");
  }
}
