/*
 * Sends one image to a text recognition web API and returns the raw reply text. doRequest first
 * builds a signed URL, then posts a JSON body holding the image, read from the static IMAGE_PATH
 * and Base64 encoded. IMAGE_PATH must therefore be set before calling. The reply body is returned
 * unparsed for both success and error statuses. Network I/O blocks the calling thread, so this
 * must not run on the main thread.
 */
package com.jalsaria.meetingnotes.pic;

import android.util.Base64;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 通用文字识别 Web API：签名 URL，POST 图片的 Base64，返回应答原文
 */
public class UniversalCharacterRecognition {

    private static final String REQUEST_URL = "https://api.xf-yun.com/v1/private/sf8e6aca1";
    private static final String APPID = "YOUR_APPID";
    private static final String API_SECRET = "YOUR_API_SECRET";
    private static final String API_KEY = "YOUR_API_KEY";

    /**要识别的图片路径*/
    public static String IMAGE_PATH;

    public String doRequest() throws Exception {
        // Authentication travels in the query string, so no auth headers are added to the request.
        HttpURLConnection conn = (HttpURLConnection) new URL(buildAuthUrl()).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(buildBody().getBytes(StandardCharsets.UTF_8));
        }
        // For status 400 and above, getInputStream would throw, so the error stream is read
        // instead and the server's error body is still returned.
        try (InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(readAll(is), StandardCharsets.UTF_8);
        }
    }

    private String buildBody() throws Exception {
        // The whole file is loaded into memory and encoded in one step. NO_WRAP keeps the Base64
        // on a single line.
        String image = Base64.encodeToString(Files.readAllBytes(Paths.get(IMAGE_PATH)), Base64.NO_WRAP);
        JsonObject header = new JsonObject();
        header.addProperty("app_id", APPID);
        header.addProperty("status", 3);
        JsonObject result = new JsonObject();
        result.addProperty("encoding", "utf8");
        result.addProperty("compress", "raw");
        result.addProperty("format", "json");
        JsonObject service = new JsonObject();
        service.addProperty("category", "ch_en_public_cloud");
        service.add("result", result);
        JsonObject parameter = new JsonObject();
        parameter.add("sf8e6aca1", service);
        JsonObject data = new JsonObject();
        // Only a .png suffix, in any letter case, gives png; every other file is labelled jpg.
        data.addProperty("encoding", IMAGE_PATH.toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg");
        data.addProperty("image", image);
        data.addProperty("status", 3);
        JsonObject payload = new JsonObject();
        payload.add("sf8e6aca1_data_1", data);
        JsonObject body = new JsonObject();
        body.add("header", header);
        body.add("parameter", parameter);
        body.add("payload", payload);
        return body.toString();
    }

    /**hmac-sha256 签名 host、date 和请求行，放进 authorization 参数*/
    private String buildAuthUrl() throws Exception {
        URL url = new URL(REQUEST_URL);
        // HTTP-style date in GMT. Locale.US keeps day and month names in English whatever the
        // device language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // The signed text has three lines: host, date and request line. The host and date are sent
        // again as query parameters below, so both come from the same values.
        String signatureOrigin = "host: " + url.getHost() + "\n" + "date: " + date + "\n"
                + "POST " + url.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("hmacsha256");
        mac.init(new SecretKeySpec(API_SECRET.getBytes(StandardCharsets.UTF_8), "hmacsha256"));
        // The signature is the HMAC-SHA256 of that text under the secret, Base64 encoded.
        String signature = Base64.encodeToString(mac.doFinal(signatureOrigin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        String authorizationOrigin = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                API_KEY, "hmac-sha256", "host date request-line", signature);
        // The full authorization string is Base64 encoded again, then URL-encoded below, because
        // Base64 can contain +, / and =.
        String authorization = Base64.encodeToString(authorizationOrigin.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The date contains spaces, commas and colons, so it is URL-encoded as well.
        return REQUEST_URL + "?authorization=" + URLEncoder.encode(authorization, "UTF-8")
                + "&host=" + URLEncoder.encode(url.getHost(), "UTF-8")
                + "&date=" + URLEncoder.encode(date, "UTF-8");
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies in 4 KB chunks until read reports the end of the stream.
        for (int n; (n = is.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
