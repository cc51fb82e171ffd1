/*
 * Holds server validation messages for email, pin, reset token and password. Each key maps to a
 * list of strings, so one field can carry several messages. Gson leaves a list null when its key
 * is absent, and toString prints only the lists that are present.
 */
package com.garvefen.iwoc.http.cloud.models;

import com.garvefen.iwoc.Constants;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Errors {
	/**
	 * Null unless the response has this key; an empty JSON array gives an empty list, not null.
	 */
	@SerializedName("email")
	private List<String> mEmail = null;

	@SerializedName("pin")
	private List<String> mPin = null;

	@SerializedName("reset_token")
	private List<String> mResetToken = null;

	@SerializedName("password")
	private List<String> mPassword = null;


	public List<String> getEmail() {
		return mEmail;
	}

	public void setEmail(List<String> email) {
		mEmail = email;
	}

	public List<String> getPin() {
		return mPin;
	}

	public void setPin(List<String> pin) {
		mPin = pin;
	}

	public List<String> getResetToken() {
		return mResetToken;
	}

	public void setResetToken(List<String> resetToken) {
		mResetToken = resetToken;
	}

	public List<String> getPassword() {
		return mPassword;
	}

	public void setPassword(List<String> password) {
		mPassword = password;
	}

	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append(this.getClass().getSimpleName() + " Object {" + Constants.NEWLINE);

		// Print order is email, pin, password, reset token, which differs from the field order;
		// contents use List.toString, so one message prints as " mPin: [message]".
		if (this.mEmail != null) result.append(" mEmail: " + this.mEmail.toString() + Constants.NEWLINE);
		if (this.mPin != null) result.append(" mPin: " + this.mPin.toString() + Constants.NEWLINE);
		if (this.mPassword != null) result.append(" mPassword: " + this.mPassword.toString() + Constants.NEWLINE);
		if (this.mResetToken != null) result.append(" mResetToken: " + this.mResetToken.toString() + Constants.NEWLINE);

		result.append("}");

		return result.toString();
	}
}
