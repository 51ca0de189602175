/*
 * Reads the login token from the request cookie named by the OAuth constants, giving null when
 * that cookie is absent.
 */
package com.alvilia.store.util;

import com.alvilia.store.constants.OauthConstants;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtil {

    /**
     * 从Cookie中取token，没有则返回null
     */
    public static String getTokenFromCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request has no cookies, hence the guard.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie with that name wins; any later duplicates are ignored.
                if (OauthConstants.COOKIE_NAME.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
