/*
 * Hands out AppHttpService proxies: the main-server proxy is built on first use and cached in a
 * static field, while each getAudioService call builds a new client.
 */
package com.jalsaria.meetingnotes.http;

public class HttpFactory {

  private static AppHttpService appHttpService = null;

  public static AppHttpService getSingleAppHttpService(){
    if (appHttpService == null)
      appHttpService = RetrofitFactory.getNewInstance(ApiUrl.baseUrl).create(AppHttpService.class);
    return appHttpService;
  }

  public static AppHttpService getAudioService(){
    return RetrofitFactory.getNewInstance("https://aip.baidubce.com").create(AppHttpService.class);
  }
}
