/*
 * Builds Retrofit instances on OkHttp clients with 60-second connect and write timeouts and a
 * 100-second read timeout, plus RxJava2 call adapters and Gson converters. Both public getters
 * build through the variant that installs LogInterceptor, so their clients add the token header
 * and log traffic. Every call creates a fresh client and Retrofit instead of reusing one.
 */
package com.jalsaria.meetingnotes.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {
  /**
   * 连接超时
   */
  public static final int CONNECT_TIMEOUT = 60;
  /**
   * 读取超时
   */
  public static final int READ_TIMEOUT = 100;
  /**
   * 写入超时
   */
  public static final int WRITE_TIMEOUT = 60;

  private static Retrofit retrofit;

  public static Retrofit getInstance(String baseUrl){
    return createNewHttpService(baseUrl);
  }

  //不带日志拦截器的创建方法
  private static Retrofit createHttpService(String baseUrl){

    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

    OkHttpClient okHttpClient = clientBuilder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)//设置链接超时时间
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)//设置读取超时时间
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)//设置写入超时时间
        .build();
    retrofit = new Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(baseUrl)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build();
    return retrofit;
  }

  public static Retrofit getNewInstance(String baseUrl){
    return createNewHttpService(baseUrl);
  }

  //带日志拦截器的创建方法
  private static Retrofit createNewHttpService(String baseUrl) {
    // The interceptor is added as an application interceptor, so it runs once per call, before
    // OkHttp's own retries and redirects.
    OkHttpClient httpClient = new OkHttpClient.Builder()
        .addInterceptor(new LogInterceptor())
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .build();
    // Retrofit's baseUrl throws IllegalArgumentException for a string that is not a valid HTTP or
    // HTTPS URL.
    return new Retrofit.Builder()
        .client(httpClient)
        .baseUrl(baseUrl)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build();
  }
}
