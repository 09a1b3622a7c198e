package com.zenronix.hodo.palm.utils;

/**
 * 应用的网址。公司的服务器在此无法访问：都指向本机。
 */
public class ConstantUtils {

    /** 网页所在的地址 */
    public static final String APP_HOST = "http://localhost:8081";
    /** 登录页 */
    public static final String APP_WEN_LOGIN = APP_HOST + "/palm/index.html#common_login";
    /** 首页 */
    public static final String APP_HUIWEN_INDEX = APP_HOST + "/palm/index.html#/lm/path_home";
    /** 支付宝支付开户回调页 */
    public static final String PAY_CALLBACK_PAGE_OPEN = APP_HOST + "/palm/index.html#/pay/open_account";
    /** 支付宝支付充值回调页 */
    public static final String PAY_CALLBACK_PAGE_CHANGE = APP_HOST + "/palm/index.html#/pay/charge";
    /** 更新服务器上的最新版本号 */
    public static final String UPDATE_VERSION_URL = APP_HOST + "/update/version";
    /** 更新服务器上的安装包 */
    public static final String UPDATE_APK_URL = APP_HOST + "/update/palm.apk";
}
