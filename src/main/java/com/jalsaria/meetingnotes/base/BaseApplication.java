/*
 * Holds process-wide state in static fields: the login token, user info, the application context
 * and the accumulated dictation time. It also provides a multipart file upload helper. The context
 * is set in onCreate, so it is null before the application object is created. upLoadFile builds a
 * form body with the file part and an optional id field, sends it with the stored token header,
 * and reports either the body text or the error message through the given callback. That callback
 * runs on an OkHttp thread, so it must switch threads before touching views.
 */
package com.jalsaria.meetingnotes.base;

import android.app.Application;
import android.content.Context;

import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.http.ReqCallBack;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BaseApplication extends Application {

    /**登录凭证，随每个请求的 token 头发送*/
    public static String token;
    public static UserData.UserInfo userinfo;
    public static Context mContext;
    /**累计听写时长(毫秒)*/
    public static long totalTime;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    /**
     * 以 multipart 表单上传文件(字段 file，有 id 时另带 id)，结果在 OkHttp 的线程上回调
     */
    public static void upLoadFile(String url, String id, String fileName, String filePath, final ReqCallBack callBack) {
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath));
        // 文件名可能是中文，头部按 UTF-8 原样写出
        Headers disposition = new Headers.Builder()
                .addUnsafeNonAscii("Content-Disposition", "form-data; name=\"file\"; filename=\"" + fileName + "\"")
                .build();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addPart(disposition, fileBody);
        // Without an id, the form carries only the file part.
        if (id != null) {
            builder.addFormDataPart("id", id);
        }
        // A null token is sent as an empty header value, because OkHttp rejects null header
        // values.
        Request request = new Request.Builder().url(url)
                .header("token", token == null ? "" : token)
                .post(builder.build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onReqFailed(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Called for any HTTP status, not only success. The body can be read only once.
                callBack.onReqSuccess(response.body().string());
            }
        });
    }
}
