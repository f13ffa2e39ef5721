/*
 * Stand-in for xUtils' HttpException: an I/O error, or an answer whose status is not 2xx.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String msg) {
		super(msg);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
