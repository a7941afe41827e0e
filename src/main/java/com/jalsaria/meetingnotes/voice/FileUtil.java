/*
 * Folder helpers: creating a folder if needed, listing only its plain files, renaming a path, and
 * sorting files newest first by modification time.
 */
package com.jalsaria.meetingnotes.voice;

import java.io.File;
import java.util.Arrays;

public class FileUtil {

    /**目录存在或创建成功时返回 true*/
    public static boolean makeDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**目录下的文件(不含子目录)*/
    public static File[] getFile(File dir) {
        File[] files = dir.listFiles(File::isFile);
        // listFiles returns null when dir is not a readable folder, so an empty array is returned
        // instead.
        return files == null ? new File[0] : files;
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /**按修改时间排序，最新的在前*/
    public static File[] compareFile(File[] files) {
        if (files == null) {
            return new File[0];
        }
        // Sorts the given array in place and returns that same array; descending timestamps put
        // the newest file first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }
}
