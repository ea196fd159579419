/*
 * Unchecked exception carrying a message and, in the second constructor, the underlying cause, so
 * callers need not declare it.
 */
package com.calvito.exception;

/**
 * 应用安装、注册及授权相关的异常
 */
public class ApplicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
