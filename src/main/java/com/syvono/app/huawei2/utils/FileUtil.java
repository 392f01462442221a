/*
 * Reports whether a path string names an existing file or directory.
 */
package com.syvono.app.huawei2.utils;

import java.io.File;

public class FileUtil {

    public enum PathStatus {
        SUCCESS, EXITS, ERROR
    }
    /**
     * 文件是否存在 in path
     */
    public static  boolean fileExists(String path){
        File file =new File(path);
       return file.exists();

    }

}
