/*
 * Extracts every entry of a zip archive beneath a target directory, creating folders for directory
 * entries and missing parents. unzip returns true after all entries are written; any exception is
 * logged and yields false, possibly after some files were already written. Each entry path goes
 * through entryFile, which rejects names resolving outside the target directory.
 */
package com.syvono.app.huawei2.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    /**
     * unzip
     *
     * @param zipFile   zip file
     * @param unzipPath unzip to path
     * @return successful:true  failure:false
     */
    public static boolean unzip(String zipFile, String unzipPath) {
        // try-with-resources closes the ZipFile on both success and failure.
        try (ZipFile zipFileEntry = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> enumeration = zipFileEntry.entries();
            ZipEntry zipEntry;
            File file;
            File parentFile;
            FileOutputStream fileOutputStream;
            BufferedOutputStream bufferedOutputStream;
            BufferedInputStream bufferedInputStream;
            byte[] buffer;
            while (enumeration.hasMoreElements()) {
                zipEntry = enumeration.nextElement();
                if (zipEntry.isDirectory()) {
                    //target path
                    file = entryFile(unzipPath, zipEntry.getName());
                    //目标结果路径
                    file.mkdirs();
                } else {
                    file = entryFile(unzipPath, zipEntry.getName());
                    bufferedInputStream = new BufferedInputStream(zipFileEntry.getInputStream(zipEntry));
                    parentFile = file.getParentFile();
                    // If there are subdirectories, they must be created first, otherwise an exception will be thrown
                    if (parentFile != null && (!parentFile.exists())) {
                        parentFile.mkdirs();
                    }
                    fileOutputStream = new FileOutputStream(file);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    // Copies in 4096-byte chunks until read returns -1 at the end of the entry.
                    buffer = new byte[4096];
                    while (true) {
                        int len = bufferedInputStream.read(buffer, 0, 4096);
                        if (len != -1) {
                            bufferedOutputStream.write(buffer, 0, len);
                        } else {
                            break;
                        }
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    bufferedInputStream.close();
                }
            }
            return true;
        } catch (Exception e) {
            Log.e("ZipUtil", "unzip error! zip file:" + zipFile + " unzip to path:" + unzipPath);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resolves the entry against unzipPath and compares canonical paths, so ".." segments and
     * symlinks are resolved first. E.g. base /data/out with entry "../x" gives /data/x, which is
     * outside and throws IOException, making unzip return false. The separator-terminated prefix
     * keeps /data/outside from passing as inside /data/out; a target equal to the base itself is
     * accepted.
     */
    private static File entryFile(String unzipPath, String entryName) throws IOException {
        File file = new File(unzipPath + "/" + entryName);
        String base = new File(unzipPath + "/").getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return file;
    }
}
