/*
 * Holds the preference key used as the login flag.
 */
package com.solrevio.cool.cool.common;

public class Cons {
    public static final String LOGIN_LABEL="login_lable";// 登录标识
}
