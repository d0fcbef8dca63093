/*
 * Loads a model through NcnnInterface and classifies bitmaps, reporting to one Listener.
 * initFromModelZipFile unzips an archive into a folder beside it, finds the .param, .bin and .txt
 * files by extension, and passes them comma-joined to the native init; initFromModelAssetFile does
 * the same with bundled assets. The modelReady flag gates detect: it is set only after a native
 * init succeeds, and cleared when any init starts or when releaseModel runs. All listener calls
 * happen synchronously on the caller's thread.
 */
package com.yz365.uniplugin.camera.classifier;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.yz365.uniplugin.camera.utils.FileUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;

/**
 * 舌相分类器
 */
public class TongueClassifier {
  private static final String TAG = "TongueClassifier";
  private final Context mContext;
  private boolean modelReady = false;
  private NcnnInterface mobilenetv3ncnn;
  private Listener mListener;
  /**
   * An empty path means that file type has not been found yet.
   */
  private String modelNCNNBinFilePath, modelNCNNParamFilePath, modelNCNNWordsFilePath;

  public TongueClassifier(Context context) {
    mContext = context;
    try {
      mobilenetv3ncnn = new NcnnInterface();
    } catch (Exception e) {
      e.printStackTrace();
    }
    modelNCNNBinFilePath = "";
    modelNCNNParamFilePath = "";
    modelNCNNWordsFilePath = "";
  }

  public void initFromModelZipFile(String modelZipFilePath) {
    // Cleared first so detect ignores frames while a new model is loading.
    this.modelReady = false;

    getModelResource(modelZipFilePath);

    // For example, an archive with only .bin and .param files leaves the words path blank, so the
    // error is reported and the native init never runs.
    if (StringUtils.isAnyBlank(this.modelNCNNBinFilePath, this.modelNCNNParamFilePath, this.modelNCNNWordsFilePath)) {
      Log.i(TAG, "init error: 未获取到模型文件");
      if (this.mListener != null) {
        this.mListener.loadModelError("未获取到模型文件");
      }
    } else {
      // Passed in param, bin, words order, the same order as initFromModelAssetFile uses.
      this.initFromLocalStorage(new String[]{this.modelNCNNParamFilePath, this.modelNCNNBinFilePath, this.modelNCNNWordsFilePath});
    }
  }

  /**
   * Resets all three paths, then scans a folder next to the zip whose name comes from
   * FileUtils.getFileNameNoFormat.
   */
  private void getModelResource(String modelZipFilePath) {
    modelNCNNBinFilePath = "";
    modelNCNNParamFilePath = "";
    modelNCNNWordsFilePath = "";

    // A blank or missing zip leaves all three paths empty, which the caller reports as an error.
    if (!StringUtils.isBlank(modelZipFilePath)) {
      File modelZipFile = new File(modelZipFilePath);
      if (modelZipFile.exists()) {
        String modelZipFileName = FileUtils.getFileNameNoFormat(modelZipFile);
        // 模型压缩包解压出来的目录
        String modelUnzipFileDirectory = modelZipFile.getParentFile().getAbsolutePath() + File.separator + modelZipFileName;
        File file = new File(modelUnzipFileDirectory);
        // The zip is extracted only once. Later calls reuse the folder, so a changed zip with the
        // same name is read again only if one of the three file types is missing.
        if (!file.exists()) {
          unzipModelAllFile(modelZipFile, modelUnzipFileDirectory);
          getModelAllFileInUnzipDirectory(modelUnzipFileDirectory);
        } else {
          // 获取解压目录中的 文件
          getModelAllFileInUnzipDirectory(modelUnzipFileDirectory);
          if (StringUtils.isAnyBlank(this.modelNCNNBinFilePath, this.modelNCNNParamFilePath, this.modelNCNNWordsFilePath)) {
            // Deletes only top-level entries; File.delete fails on non-empty subdirectories, so
            // their contents remain.
            File[] staleFiles = file.listFiles();
            if (staleFiles != null) {
              for (File staleFile : staleFiles) {
                staleFile.delete();
              }
            }
            unzipModelAllFile(modelZipFile, modelUnzipFileDirectory);
            getModelAllFileInUnzipDirectory(modelUnzipFileDirectory);
          }
        }
      }
    }
  }

  private void getModelAllFileInUnzipDirectory(String modelUnzipDirectory) {
    if (!StringUtils.isBlank(modelUnzipDirectory)) {
      File file = new File(modelUnzipDirectory);
      if (file.exists() && file.isDirectory()) {
        // 模型压缩包里的内容有三个部分构成，分别是 bin 文件、param 文件、txt 文件；
        File[] listFiles = file.listFiles();
        if (listFiles != null && listFiles.length != 0) {
          // Only top-level files are scanned. If several files share an extension, the last one
          // listed wins, and listFiles gives no fixed order.
          for (File listFile : listFiles) {
            // 按扩展名区分文件，其他文件忽略
            String extension = FileUtils.getFileFormat(listFile);
            // The lowercasing makes the match case-insensitive, so MODEL.BIN counts as a bin file.
            if (StringUtils.equals(extension.toLowerCase(), "bin")) {
              // 记录 bin 文件
              this.modelNCNNBinFilePath = listFile.getAbsolutePath();
            } else if (StringUtils.equals(extension.toLowerCase(), "param")) {
              // 记录 param 文件
              this.modelNCNNParamFilePath = listFile.getAbsolutePath();
            } else if (StringUtils.equals(extension.toLowerCase(), "txt")) {
              // 记录 txt 文件
              this.modelNCNNWordsFilePath = listFile.getAbsolutePath();
            }
          }
        }
      }
    }
  }

  private void unzipModelAllFile(File modelZipFile, String modelUnzipFileDirectory) {
    try {
      // A failed unzip is only logged; it shows up later as missing model files.
      FileUtils.unzipFile(modelZipFile.getAbsolutePath(), modelUnzipFileDirectory);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void initFromLocalStorage(String[] modelPaths) {
    this.modelReady = false;
    // The native side gets one comma-joined string. If it returns false, modelReady stays false.
    if (!mobilenetv3ncnn.InitFromPath(StringUtils.join(modelPaths, ","))) {
      if (this.mListener != null) {
        this.mListener.loadModelError("Mobilenetv3Ncnn Init failed");
      }
      return;
    }
    // The flag is set before the listener runs, so loadModelSuccess handlers already see
    // isModelReady() as true.
    this.modelReady = true;
    if (this.mListener != null) {
      this.mListener.loadModelSuccess();
    }

    Log.i(TAG, "initFromLocalStorage success");
  }

  public void initFromModelAssetFile() {
    this.modelReady = false;
    // These asset names are fixed here and listed in the same param, bin, words order.
    String modelPaths = StringUtils.join(new String[]{
        "03_9cls_epoch276_accacc99.8.ncnn.param",
        "03_9cls_epoch276_accacc99.8.ncnn.bin",
        "03_9cls_words.txt"
    }, ",");
    AssetManager mgr = mContext.getResources().getAssets();
    if (!mobilenetv3ncnn.InitFromAsset(mgr, modelPaths)) {
      if (this.mListener != null) {
        this.mListener.loadModelError("Mobilenetv3Ncnn Init failed");
      }
      return;
    }
    this.modelReady = true;
    if (this.mListener != null) {
      this.mListener.loadModelSuccess();
    }
    Log.i(TAG, "initFromModelAssetFile success");

  }

  /**
   * Only clears the flag; nothing is called on the native side, and detect does nothing until an
   * init succeeds again.
   */
  public void releaseModel() {
    this.modelReady = false;
  }

  public void detect(Bitmap bmp) {
    // When not ready, the frame is dropped without any listener call.
    if (modelReady && this.mobilenetv3ncnn != null) {
      try {
        // The false argument asks the native side not to use the GPU.
        String result = this.mobilenetv3ncnn.Detect(bmp, false);
        if (this.mListener != null) {
          this.mListener.detectSuccess(result);
        }
      } catch (Exception e) {
        if (this.mListener != null) {
          this.mListener.detectError(e.getMessage());
        }
      }

    }
  }

  public boolean isModelReady() {
    return modelReady;
  }


  /**
   * Holds a single listener, which a later call replaces; null is allowed because every call site
   * checks for it.
   */
  public void setListener(Listener listener) {
    this.mListener = listener;
  }

  public interface Listener {

    void loadModelSuccess();

    void loadModelError(String errorMessage);

    void detectSuccess(String result);

    void detectError(String errorMessage);
  }
}
