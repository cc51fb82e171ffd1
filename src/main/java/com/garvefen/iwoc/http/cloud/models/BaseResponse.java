/*
 * Abstract base that gives subclasses a read-only error string; this class itself offers no way to
 * set it.
 */
package com.garvefen.iwoc.http.cloud.models;

public abstract class BaseResponse {

	private String error;

	public String getError() {
		return error;
	}

}
