/*
 * Two-field reply holder; error() builds one with both the message and the code set.
 */
package com.alvilia.store.util;

/**
 * 接口返回结果，字段名与认证服务的返回一致
 */
public class Result {

    public int responseCode;

    public String message;

    public static Result error(String message, int responseCode) {
        Result result = new Result();
        result.message = message;
        result.responseCode = responseCode;
        return result;
    }
}
