/*
 * Wraps a parsed response whose "success" flag and "firmware" array become a Boolean and a list of
 * BASFirmwareInfoItem; turning each item into a BASFirmwareInfo is left to the caller.
 */
package com.garvefen.iwoc.http.cloud.models;

import com.garvefen.iwoc.Constants;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BASFirmwareInfoList {

	@SerializedName("success")
	private Boolean mSuccess;

	/**
	 * Stays null when the JSON has no "firmware" key, so callers must check for null before
	 * iterating.
	 */
	@SerializedName("firmware")
	private List<BASFirmwareInfoItem> mBASFirmwareInfoItems = null;

	public Boolean getSuccess() {
		return mSuccess;
	}

	public void setSuccess(Boolean success) {
		mSuccess = success;
	}

	public List<BASFirmwareInfoItem> getFirmwareList() {
		return mBASFirmwareInfoItems;
	}

	public void setFirmwareList(List<BASFirmwareInfoItem> firmware) {
		mBASFirmwareInfoItems = firmware;
	}

	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append(this.getClass().getSimpleName() + " Object {" + Constants.NEWLINE);
		// Success is printed even when null, as "null", while the list is skipped when absent; the
		// list is printed under the label " devices" using each item's own multi-line toString.
		result.append(" success: " + this.mSuccess + Constants.NEWLINE);

		if (this.mBASFirmwareInfoItems != null) {
			result.append(" devices: " + this.mBASFirmwareInfoItems + Constants.NEWLINE);
		}

		result.append("}");

		return result.toString();
	}
}
