/*
 * Builds the uniform response object that carries a code, a message and a payload. success takes
 * its code and message from ResultCode.SUCCESS, while error takes them from a ResultCode or from
 * the caller.
 */
package com.yz365.uniplugin_core.model.vo;

import com.yz365.uniplugin_core.enums.ResultCode;

/**
 * 前后台交互统一返回对象
 */
public class ResultVO {
    /**
     * 用户操作出错
     */
    public static final int USER_ERROR = -1;

    /**
     * 错误码
     */
    private int code;
    /**
     * 提示信息
     */
    private String msg;
    /**
     * 具体的内容
     */
    private Object data;

    public static ResultVO success() {
        // The no-argument form leaves data null.
        return success(null);
    }

    public static ResultVO success(Object data) {
        ResultVO rt = new ResultVO();
        rt.setCode(ResultCode.SUCCESS.code());
        rt.setMsg(ResultCode.SUCCESS.message());
        rt.setData(data);
        return rt;
    }

    public static ResultVO error(int code, String msg) {
        // Code and msg are stored exactly as given, with no check that the code differs from the
        // success code.
        return error(code, msg, null);
    }

    public static ResultVO error(int code, String msg, Object data) {
        ResultVO rt = new ResultVO();
        rt.setCode(code);
        rt.setMsg(msg);
        rt.setData(data);
        return rt;
    }

    public static ResultVO error(ResultCode error) {
        return error(error, null);
    }

    /**
     * Copies both the code and the message from the enum constant, so a result's text always
     * matches its code.
     */
    public static ResultVO error(ResultCode error, Object data) {
        ResultVO rt = new ResultVO();
        rt.setCode(error.code());
        rt.setMsg(error.message());
        rt.setData(data);
        return rt;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
