/*
 * Splits a file name at its last dot and extracts zip archives into a directory, creating folders
 * as the entries need them.
 */
package com.yz365.uniplugin.camera.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 文件名去掉扩展名，例如 model.zip -> model
     */
    public static String getFileNameNoFormat(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: a.b.zip gives a.b, and a name with no dot is returned whole.
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * 扩展名（不含点），没有扩展名时为空字符串
     */
    public static String getFileFormat(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A trailing dot yields an empty extension, the same result as having no dot.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * 把 zip 中的全部条目解压到目录下，保留条目中的子目录
     */
    public static void unzipFile(String zipFilePath, String directory) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created for every file because a file entry need not come
                // after its directory entry.
                target.getParentFile().mkdirs();
                // An existing file is overwritten; an IOException stops extraction and leaves the
                // entries already written in place.
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
