/* Stand-in for the SDK core (not in this repo, served by no registry): a small working replacement. */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/** Files, folders and CRC32 checksums. */
public class TTPFileUtils {

    public static AssetManager getAssetManager(Activity activity) {
        return activity.getAssets();
    }

    public long calcCRC(InputStream is) throws IOException {
        CRC32 crc = new CRC32();
        try (InputStream in = is) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                crc.update(buffer, 0, n);
            }
        }
        return crc.getValue();
    }

    public long calcFileCRC(String path) {
        try {
            return calcCRC(new FileInputStream(path));
        } catch (IOException e) {
            return -1;
        }
    }

    public boolean isFileExist(String path) {
        return new File(path).isFile();
    }

    public void makeDir(String path) {
        new File(path).mkdirs();
    }

    public File[] listFiles(String path) {
        return new File(path).listFiles();
    }

    public void removeFile(String path) {
        new File(path).delete();
    }

    /** Removes everything in the folder and the folder itself. */
    public void clearDir(String path) {
        File[] files = listFiles(path);
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                clearDir(files[i].getPath());
            } else {
                files[i].delete();
            }
        }
        removeFile(path);
    }
}
