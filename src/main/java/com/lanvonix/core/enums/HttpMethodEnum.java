/*
 * Lists HTTP methods and maps a method string to its constant.
 */
package com.lanvonix.core.enums;

/**
 * http类型
 */
public enum HttpMethodEnum {

	/**
	 * GET
	 */
	GET,

	/**
	 * HEAD
	 */
	HEAD,

	/**
	 * POST
	 */
	POST,

	/**
	 * PUT
	 */
	PUT,

	/**
	 * DELETE
	 */
	DELETE,

	/**
	 * PATCH
	 */
	PATCH;

	/**
	 * Scans the constants, ignoring case, so "post" yields POST. Unknown or null input returns
	 * null.
	 */
	public static HttpMethodEnum getMethod(String method) {
		for (HttpMethodEnum httpMethodEnum : HttpMethodEnum.values()) {
			if (httpMethodEnum.name().equalsIgnoreCase(method)) {
				return httpMethodEnum;
			}
		}

		return null;
	}

}
