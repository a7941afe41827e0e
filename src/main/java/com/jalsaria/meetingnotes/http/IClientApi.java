/*
 * A Call-based captcha request that sends the map as a JSON body, not as query parameters.
 */
package com.jalsaria.meetingnotes.http;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IClientApi {

  @POST(ApiUrl.sendCaptchaUrl)
  Call<ResponseJson> sendCaptcha(@Body Map<String, String> maps);
}
