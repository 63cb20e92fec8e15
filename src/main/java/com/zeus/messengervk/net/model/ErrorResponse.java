/*
 * Error code and message, captcha fields, and a CAPTCHA_ERROR code constant.
 */
package com.zeus.messengervk.net.model;

public class ErrorResponse {

    public int error_code;

    public String error_msg;

    public String captcha_img;

    public String captcha_sid;

    public static final int CAPTCHA_ERROR = 14;
}
