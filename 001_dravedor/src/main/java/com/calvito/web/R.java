package com.calvito.web;

/**
 * 接口结果：errcode 200为成功
 */
public class R {
	private int errcode;
	private String errmsg;

	private R(int errcode, String errmsg) {
		this.errcode = errcode;
		this.errmsg = errmsg;
	}

	public static R ok() {
		return new R(200, "success");
	}

	public static R error(String msg) {
		return new R(500, msg);
	}

	public int getErrcode() {
		return errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}
}
