/*
 * Gathers the login settings the filters read: cookie name, session key for the user object,
 * remote check and logout endpoints, cookie lifetime and cookie domain; interface fields are
 * implicitly static and final.
 */
package com.alvilia.store.constants;

/**
 * 认证服务参数
 */
public interface OauthConstants {

    /**
     * Cookie key
     */
    public static final String COOKIE_NAME = "DTOKEN";

    /**
     * 权限验证服务地址
     */
    public String CHECK_USER_URL_CLIENT = "http://passport.example/checkUser";
    /**
     * session中用户信息的key
     */
    public String USER_SESSION_KEY = "USER";
    /**
     * 退出登录接口
     */
    public String LOGOUT_URL_CLIENT = "http://passport.example/loginout";
    /**
     * Cookie生效时间
     */
    public static final int OUT_TIME = 7200;

    public static final String COOKIE_DOMAIN = "passport.example";


}
