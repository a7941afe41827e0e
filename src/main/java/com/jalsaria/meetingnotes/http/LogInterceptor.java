/*
 * Adds a JSON content type and the session token header to every outgoing request, then logs the
 * URL, the headers with the token masked, and any text body of a POST. After the call it logs a
 * text response body with the elapsed milliseconds. Reading a body consumes it, so the text is
 * wrapped in a new body and later converters still receive it. Bodies whose type is not text,
 * json, xml or html are only noted in the log, not read.
 */
package com.jalsaria.meetingnotes.http;

import android.util.Log;

import com.jalsaria.meetingnotes.base.BaseApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class LogInterceptor implements Interceptor {

  public static String TAG = "LogInterceptor";

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request().newBuilder()
        .addHeader("Content-Type", "application/json")
        .addHeader("token", BaseApplication.token == null ? "" : BaseApplication.token)
        .build();
    long startts = System.currentTimeMillis();
    // The token is masked only in a copied header set built for the log, and the request that is
    // sent keeps the real value.
    String url = request.url().toString();

    //token不写入日志
    Log.e(TAG,"   \n--------------request----------------\n"
        + request.url() + "\n"
        +request.headers().newBuilder().set("token", "***").build().toString());

    //打印请求参数
    RequestBody requestBody = request.body();
    if (requestBody != null) {
      MediaType mediaType = requestBody.contentType();
      if (mediaType != null && "POST".equals(request.method())) {
        Log.e(TAG,"requestBody's contentType : " + mediaType.toString());
        if (isText(mediaType)) {
          Buffer buffer = new Buffer();
          // Writing to a scratch buffer only copies the body for logging; OkHttp writes it again
          // when sending.
          requestBody.writeTo(buffer);
          Log.e(TAG,"requestBody's content : " + buffer.readUtf8());
        } else {
          Log.e(TAG,"requestBody's content :  maybe [file part] , too large too print , ignored!");
        }
      }
    }

    Response response = chain.proceed(request);

    //解析返回数据，重新构建body和response
    ResponseBody responseBody = response.body();
    if (null != responseBody) {
      MediaType mediaType = responseBody.contentType();
      if(null != mediaType) {
        if(isText(mediaType)){
          // string() reads the whole body into memory and closes it, which is why the response is
          // rebuilt below.
          String body = response.body().string();
          long used = System.currentTimeMillis() - startts;
          Log.e(TAG,"--------------response----------------\n"+url);
          Log.e(TAG,"| Response:" + body);
          Log.e(TAG, "----------End:" + used + "毫秒----------");
          return response.newBuilder()
              .body(ResponseBody.create(mediaType, body))
              .build();
        }else{
          Log.e(TAG,"requestBody's content :  maybe [file part] , too large too print , ignored!");
        }
      }
    }
    return response;
  }

  private boolean isText(MediaType mediaType) {
    if (mediaType.type() != null && mediaType.type().equals("text")) {
      return true;
    }
    if (mediaType.subtype() != null) {
      if (mediaType.subtype().equals("json") ||
          mediaType.subtype().equals("xml") ||
          mediaType.subtype().equals("html") ||
          mediaType.subtype().equals("webviewhtml")
      )
        return true;
    }
    return false;
  }
}
