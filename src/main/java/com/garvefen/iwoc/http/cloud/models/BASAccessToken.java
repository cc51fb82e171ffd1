package com.garvefen.iwoc.http.cloud.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a token issued by the cloud.
 */
public class BASAccessToken {

	@SerializedName("access_token")
	private String mAccessToken;

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}
}
