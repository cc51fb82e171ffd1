/*
 * Models a generic cloud reply parsed by Gson. It holds a success flag, a message, a numeric
 * status, a string code, and per-field validation errors in an Errors object. isSuccess gives a
 * null-safe boolean view of the flag. toString dumps only the fields that were present.
 */
package com.garvefen.iwoc.http.cloud.models;

import com.garvefen.iwoc.Constants;
import com.google.gson.annotations.SerializedName;

public class CloudMessage {

	@SerializedName("success")
	private Boolean mSuccess;

	@SerializedName("message")
	private String mMessage;

	@SerializedName("status_code")
	private Integer mStatusCode;

	@SerializedName("code")
	private String mCode;

	/**
	 * Has no getter or setter, so it is filled only by parsing and read only through toString.
	 */
	@SerializedName("errors")
	private Errors mErrors;

	public Boolean getSuccess() {
		return mSuccess;
	}

	public void setSuccess(Boolean success) {
		mSuccess = success;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public Integer getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(Integer statusCode) {
		mStatusCode = statusCode;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String code) {
		mCode = code;
	}

	/**
	 * Treats a missing "success" key as failure: null yields false, otherwise the wrapped value;
	 * getSuccess still returns the raw, possibly null, Boolean.
	 */
	public boolean isSuccess() {
		return mSuccess == null ? false : mSuccess.booleanValue();
	}

	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append(this.getClass().getSimpleName() + " Object {" + Constants.NEWLINE);

		// Every field is null-checked before its toString is called, so absent keys are omitted
		// rather than throwing.
		if (this.mSuccess != null) result.append(" mSuccess: " + this.mSuccess.toString() + Constants.NEWLINE);
		if (this.mMessage != null) result.append(" mMessage: " + this.mMessage.toString() + Constants.NEWLINE);
		if (this.mStatusCode != null) result.append(" mStatusCode: " + this.mStatusCode.toString() + Constants.NEWLINE);
		if (this.mCode != null) result.append(" mCode: " + this.mCode.toString() + Constants.NEWLINE);
		if (this.mErrors != null) result.append(" mErrors: " + this.mErrors.toString() + Constants.NEWLINE);

		result.append("}");

		return result.toString();
	}

}
