/*
 * Turns image Uris into file paths. A file or scheme-less Uri gives its path directly, and any
 * other Uri queries the content resolver's data column and returns the first row's value.
 */
package com.jalsaria.meetingnotes.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class RealPathFromUriUtils {
    /**file:// 取其路径，content:// 查询媒体库的 _data 列*/
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            // A null cursor or an empty result gives null, just as a null Uri does above.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        }
        return null;
    }

    /**相机返回的照片路径*/
    public static String getTakePhotoPath(Intent data) {
        // Returns only the Uri's path part; a missing Intent or Uri gives null.
        return data == null || data.getData() == null ? null : data.getData().getPath();
    }
}
