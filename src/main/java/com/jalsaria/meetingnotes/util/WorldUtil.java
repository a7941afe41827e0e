/*
 * Stores notes and JSON as UTF-8 text under the app's external files folders. Exports go to
 * MeetingNotes, pending exports keyed by order number go to Json, drafts are read from TempSave,
 * and a downloaded list lives in Temp/temp.json. Every writer here funnels through writeTxtToFile,
 * which creates the folder and replaces the file. Every reader funnels through readFromFile, which
 * yields null on any I/O failure.
 */
package com.jalsaria.meetingnotes.util;

import android.content.Context;

import com.google.gson.Gson;
import com.jalsaria.meetingnotes.entity.JsonContent;
import com.jalsaria.meetingnotes.entity.OutFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 笔记文件：导出的笔记在 MeetingNotes，待支付的导出内容在 Json，草稿在 TempSave，云端文件列表在 Temp/temp.json
 */
public class WorldUtil {

    /**导出笔记为 MeetingNotes/name.doc*/
    public static OutFile outData(Context context, String content, String name) {
        return write(context, content, name + ".doc");
    }

    /**按导出类型写出：Txt 为 .txt，World 为 .doc*/
    public static OutFile writeData(Context context, String content, String outType) {
        // Only the exact string "World" picks .doc; any other outType, null included, gives .txt.
        String suffix = "World".equals(outType) ? ".doc" : ".txt";
        return write(context, content, "会议记录_" + DateUtil.toShortDateString() + suffix);
    }

    private static OutFile write(Context context, String content, String fileName) {
        // The folder is resolved per call and passed both to the writer and into filePath, so the
        // two always match.
        String dir = context.getExternalFilesDir("MeetingNotes").getAbsolutePath();
        if (!writeTxtToFile(content, dir, fileName)) {
            // A null result means the write failed, and callers must check for it before using the
            // result.
            return null;
        }
        OutFile outFile = new OutFile();
        outFile.fileName = fileName;
        outFile.filePath = dir + File.separator + fileName;
        return outFile;
    }

    /**按订单号保存待导出的内容，filePath 记下它自己的文件*/
    public static void writeJson(Context context, JsonContent jsonContent, String orderSn) {
        String dir = context.getExternalFilesDir("Json").getAbsolutePath();
        // filePath is set before serializing, so the saved JSON records its own location on disk.
        jsonContent.filePath = dir + File.separator + orderSn + ".json";
        // The boolean from the write is dropped here, so a failed save goes unnoticed by the
        // caller.
        writeTxtToFile(new Gson().toJson(jsonContent), dir, orderSn + ".json");
    }

    public static String readJson(Context context, String orderSn) {
        return readFromFile(context.getExternalFilesDir("Json") + File.separator + orderSn + ".json");
    }

    public static String readTempSaveJson(Context context, String fileName) {
        return readFromFile(context.getExternalFilesDir("TempSave") + File.separator + fileName);
    }

    public static void writeDownloadJson(Context context, String json) {
        writeTxtToFile(json, context.getExternalFilesDir("Temp").getAbsolutePath(), "temp.json");
    }

    public static String readDownloadJson(Context context) {
        return readFromFile(context.getExternalFilesDir("Temp") + File.separator + "temp.json");
    }

    public static boolean writeTxtToFile(String content, String dirPath, String fileName) {
        try {
            File dir = new File(dirPath);
            // The result of mkdirs is ignored; if the folder can't be made, Files.write throws
            // IOException and the method returns false.
            dir.mkdirs();
            // Files.write with no options creates the file or truncates an existing one, so old
            // content is replaced rather than appended.
            Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void deleteJson(String path) {
        // The boolean from delete is dropped, so a missing file or a failed delete passes
        // silently.
        new File(path).delete();
    }

    /**文件不存在时返回 null*/
    public static String readFromFile(String path) {
        try {
            // Reads the whole file in one go and decodes it as UTF-8; a missing file raises
            // NoSuchFileException, an IOException, so it becomes null.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
