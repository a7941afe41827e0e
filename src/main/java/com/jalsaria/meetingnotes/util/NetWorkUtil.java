/*
 * Checks for an app update by comparing this app's version code from the package manager with the
 * version field of an XML file fetched from the server. checkVersion collects version, name,
 * isOpen, description and downLoadUrl from matching start tags and ignores every other tag. It
 * returns the filled UpdateInfo only when the server version is higher. It blocks on network I/O
 * and throws on connection or parse errors, so it belongs on a background thread.
 */
package com.jalsaria.meetingnotes.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.jalsaria.meetingnotes.entity.UpdateInfo;
import com.jalsaria.meetingnotes.http.ApiUrl;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetWorkUtil {

    public static int getCurrentVersionCode(Context context) {
        try {
            // A failed lookup yields 0, so any positive server version then counts as newer.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 读取服务器的 update.xml，版本比当前新时返回更新信息，否则返回 null
     */
    public static UpdateInfo checkVersion(Context context) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiUrl.baseUrl + ApiUrl.UPDATE_XML_URL).openConnection();
        // Only the connect time is limited; no read timeout is set.
        conn.setConnectTimeout(5000);
        UpdateInfo info = new UpdateInfo();
        try (InputStream is = conn.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "utf-8");
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "version":
                        // A non-numeric version throws NumberFormatException out of checkVersion.
                        info.version = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "name":
                        info.name = parser.nextText();
                        break;
                    case "isOpen":
                        info.isOpen = parser.nextText().trim();
                        break;
                    case "description":
                        info.description = parser.nextText();
                        break;
                    case "downLoadUrl":
                        info.downLoadUrl = parser.nextText().trim();
                        break;
                    default:
                        break;
                }
            }
        }
        // An equal or lower server version gives null.
        return info.version > getCurrentVersionCode(context) ? info : null;
    }
}
