/*
 * Mutable bean with a single username property, which the tests read back from the session to
 * confirm a login.
 */
package com.alvilia.store.user;

/**
 * 登录用户信息，由认证服务 /checkUser 返回的 data 转换而来
 */
public class BaUser {

    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
