/*
 * Holds the server root and the relative endpoint paths used in Retrofit annotations by
 * AppHttpService and IClientApi. Annotation values must be compile-time constants, which is why
 * these are static final strings. Each path starts with a slash, so Retrofit resolves it from the
 * host root of the base URL and drops any path the base URL carries.
 */
package com.jalsaria.meetingnotes.http;

/**
 * HttpFactory passes baseUrl to RetrofitFactory. The city-info and user-info constants hold the
 * same profile path, so those two requests differ only in the body they post.
 */
public class ApiUrl {
  /**当前服务地址*/
  public static final String baseUrl = "https://notes-api.example";
  /**服务是否可用地址*/
  public static final String testServiceUrl = "/Sys/Auth/Test";
  /**发送验证码地址*/
  public static final String sendCaptchaUrl = "/api/sms/send";
  /**注册地址*/
  public static final String registUrl = "/api/user/register";
  /**验证码登录*/
  public static final String loginFromCaptchaUrl = "/api/user/mobilelogin";
  /**密码登录*/
  public static final String loginFromPwdUrl = "/api/user/login";
  /**重置密码地址*/
  public static final String updatePwdUrl = "/api/user/resetpwd";
  /**账户注销地址*/
  public static final String cancelAccountUrl = "/api/user/cancel_an_account";
  /**提交城市信息地址*/
  public static final String uploadCityInfoUrl = "/api/user/profile";
  /**修改个人信息*/
  public static final String updateUserInfoUrl = "/api/user/profile";
  /**意见反馈地址*/
  public static final String feedbackUrl = "/api/user/user_opinion";
  /**获取验证码*/
  public static final String getCodeUrl = "/api/user/get_code";
  /**会员中心*/
  public static final String vipCenterUrl = "/api/user/index";
  /**获取会员列表*/
  public static final String getVipListUrl = "/api/common/vip_list";
  /**提交订单*/
  public static final String outWardUrl = "/api/pay/add_order";
  /**下单支付*/
  public static final String payUrl = "/api/pay/new_pay";
  /**提现*/
  public static final String withdrawUrl = "/api/user/withdraw";
  /**提现记录*/
  public static final String withdrawRecordUrl = "/api/user/withdraw_log";
  /**订单列表*/
  public static final String orderListUrl = "/api/user/my_order_list";
  /**广告地址*/
  public static final String addAdvertUrl = "/api/advert/add_advert_log";
  /**获取版本号*/
  public static final String UPDATE_XML_URL = "/UpdateApk/update.xml";
  /**下载新版apk*/
  public static final String APK_URL = "/UpdateApk/";
  /**获取标记列表*/
  public static final String getSubUrl = "/api/user/get_flags";
  /**更新云端文件*/
  public static final String updateFileUrl = "/api/common/updatefilename";
  /**删除云端文件*/
  public static final String deleteFileUrl = "/api/common/update_filestatus";
  /**下载文件*/
  public static final String downloadFileUrl = "/api/common/downloadfile";
}
