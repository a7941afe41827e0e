/*
 * Declares the app's server calls as a Retrofit interface, and Retrofit generates the
 * implementation when HttpFactory calls create on it. Each method returns an RxJava Observable of
 * HttpResponse wrapping the expected payload, and the request is sent only when something
 * subscribes. Body arguments are turned into JSON by the Gson converter that RetrofitFactory
 * installs. LogInterceptor adds the JSON content type and the token header to every call. Map
 * arguments marked QueryMap become URL query parameters even on POST, as in sendCaptcha.
 */
package com.jalsaria.meetingnotes.http;

import com.jalsaria.meetingnotes.entity.AudioParams;
import com.jalsaria.meetingnotes.entity.AudioResponse;
import com.jalsaria.meetingnotes.entity.CodeInfo;
import com.jalsaria.meetingnotes.entity.DeleteFileInfo;
import com.jalsaria.meetingnotes.entity.DownloadFileResponse;
import com.jalsaria.meetingnotes.entity.FeedBackInfo;
import com.jalsaria.meetingnotes.entity.OrderListParams;
import com.jalsaria.meetingnotes.entity.OrderListResponse;
import com.jalsaria.meetingnotes.entity.OrderResponse;
import com.jalsaria.meetingnotes.entity.OutWardParams;
import com.jalsaria.meetingnotes.entity.RegistParams;
import com.jalsaria.meetingnotes.entity.UpdatePwdParams;
import com.jalsaria.meetingnotes.entity.UserData;
import com.jalsaria.meetingnotes.entity.VipListResponse;
import com.jalsaria.meetingnotes.entity.WithdrawParams;
import com.jalsaria.meetingnotes.entity.WithdrawRecordParams;
import com.jalsaria.meetingnotes.entity.WithdrawRecordResponse;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * getAudio uses a full path with its own query string instead of an ApiUrl constant. It therefore
 * reaches the speech host only through the proxy from HttpFactory.getAudioService; called on the
 * cached main-server proxy, it would post to the main host. Registration and both logins all post
 * RegistParams, and updateFile and deleteFile both post DeleteFileInfo, so one body type goes to
 * several paths. getSub sends its integer map as query parameters on a GET.
 */
public interface AppHttpService {
  /**
   * 发送验证码
   */
  @POST(ApiUrl.sendCaptchaUrl)
  Observable<HttpResponse<String>> sendCaptcha(@QueryMap Map<String, String> maps);

  /**
   * 注册
   */
  @POST(ApiUrl.registUrl)
  Observable<HttpResponse<UserData>> register(@Body RegistParams params);

  /**
   * 验证码登录
   */
  @POST(ApiUrl.loginFromCaptchaUrl)
  Observable<HttpResponse<UserData>> loginFromCaptcha(@Body RegistParams params);

  /**
   * 密码登录
   */
  @POST(ApiUrl.loginFromPwdUrl)
  Observable<HttpResponse<UserData>> loginFromPwd(@Body RegistParams params);

  /**
   * 忘记密码
   */
  @POST(ApiUrl.updatePwdUrl)
  Observable<HttpResponse<String>> updatePwd(@Body UpdatePwdParams params);

  /**
   * 账号注销
   */
  @POST(ApiUrl.cancelAccountUrl)
  Observable<HttpResponse<String>> cancelAccountUrlUrl(@Body CodeInfo code);

  /**提交城市信息地址*/
  @POST(ApiUrl.uploadCityInfoUrl)
  Observable<HttpResponse<CodeInfo>> uploadCityInfoUrlUrl(@Body CodeInfo codeInfo);

  /**更新用户信息*/
  @POST(ApiUrl.updateUserInfoUrl)
  Observable<HttpResponse<String>> updateUserInfo(@Body UserData.UserInfo userInfo);

  /**意见反馈地址*/
  @POST(ApiUrl.feedbackUrl)
  Observable<HttpResponse<FeedBackInfo>> feedBack(@Body FeedBackInfo feedBackInfo);

  /**获取验证码*/
  @POST(ApiUrl.getCodeUrl)
  Observable<HttpResponse<CodeInfo>> getCodeUrl(@Body CodeInfo codeInfo);

  /**获取会员中心*/
  @GET(ApiUrl.vipCenterUrl)
  Observable<HttpResponse<UserData>> getVipCenter();

  /**获取会员列表*/
  @GET(ApiUrl.getVipListUrl)
  Observable<HttpResponse<List<VipListResponse>>> getVipList();

  /**下单*/
  @POST(ApiUrl.outWardUrl)
  Observable<HttpResponse<OrderResponse>> outWard(@Body OutWardParams outWardParams);

  /**下单支付*/
  @POST(ApiUrl.payUrl)
  Observable<HttpResponse<String>> orderPay(@Body OrderResponse orderResponse);

  /**广告*/
  @POST(ApiUrl.addAdvertUrl)
  Observable<HttpResponse<String>> addAdvertUrl(@Body CodeInfo codeInfo);

  /**获取标记列表*/
  @GET(ApiUrl.getSubUrl)
  Observable<HttpResponse<List<UserData.UserInfo>>> getSub(@QueryMap Map<String, Integer> type);

  /**提现*/
  @POST(ApiUrl.withdrawUrl)
  Observable<HttpResponse<String>> withdraw(@Body WithdrawParams params);

  /**提现记录*/
  @POST(ApiUrl.withdrawRecordUrl)
  Observable<HttpResponse<List<WithdrawRecordResponse>>> withdrawRecord(@Body WithdrawRecordParams params);

  /**订单列表*/
  @POST(ApiUrl.orderListUrl)
  Observable<HttpResponse<List<OrderListResponse>>> orderList(@Body OrderListParams params);

  /**更新文件*/
  @POST(ApiUrl.updateFileUrl)
  Observable<HttpResponse<String>> updateFile(@Body DeleteFileInfo deleteFileInfo);

  /**删除文件*/
  @POST(ApiUrl.deleteFileUrl)
  Observable<HttpResponse<String>> deleteFile(@Body DeleteFileInfo deleteFileInfo);

  /**下载文件*/
  @GET(ApiUrl.downloadFileUrl)
  Observable<HttpResponse<List<DownloadFileResponse>>> downloadFile();

  /**语音识别*/
  @POST("/rpc/2.0/aasr/v1/create?access_token=YOUR_ACCESS_TOKEN")
  Observable<HttpResponse<AudioResponse>> getAudio(@Body AudioParams params);
}
