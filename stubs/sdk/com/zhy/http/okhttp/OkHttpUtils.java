// Replacement for okhttputils (not served by any registry): see README, "stubs/". Only the GET
// download that the app uses: OkHttpUtils.get().url(..).build().execute(FileCallBack).
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    static final OkHttpClient CLIENT = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static OkHttpClient getClient() {
        return CLIENT;
    }
}
