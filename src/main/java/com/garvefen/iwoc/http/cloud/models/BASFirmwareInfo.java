/*
 * Gson fills each private field by reflection from the JSON key named in its @SerializedName. The
 * Java names can change freely, but the annotation strings must match the server's keys. Getters
 * exist only for the key, version, release notes and url; every other field has only a setter.
 */
package com.garvefen.iwoc.http.cloud.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the cloud's information on one firmware: its key, version, release notes and the
 * url to download it from. Any key absent from the JSON leaves its field null.
 */
public class BASFirmwareInfo {

	/**
	 * Boxed, so Gson can leave it null when the key is absent, which a primitive could not show.
	 */
	@SerializedName("success")
	private Boolean mSuccess;

	@SerializedName("firmware_id")
	private String mFirmwareId;

	@SerializedName("firmware_key")
	private String mFirmwareKey;

	@SerializedName("version")
	private String mVersion;

	@SerializedName("release_notes")
	private String mReleaseNotes;

	/**
	 * The JSON key is url; getFirmwareUrl returns it.
	 */
	@SerializedName("url")
	private String mFirmwareUrl;

	@SerializedName("device_type")
	private String mDeviceType;

	/**
	 * Integer rather than int, for the same reason that absence stays null.
	 */
	@SerializedName("device_type_id")
	private Integer mDeviceTypeId;

	@SerializedName("commit")
	private String mCommit;

	@SerializedName("submitter")
	private String mSubmitter;

	/**
	 * Kept as a string; no date format is parsed here.
	 */
	@SerializedName("published_at")
	private String mPublishedAt;

	/**
	 * Like published_at, this is stored as received and not converted to a time type.
	 */
	@SerializedName("updated_at_utc")
	private String mUpdatedAtUtc;

	@SerializedName("created_at_utc")
	private String mCreatedAtUtc;

	public void setSuccess(Boolean success) {
		mSuccess = success;
	}

	public void setFirmwareId(String firmwareId) {
		mFirmwareId = firmwareId;
	}

	public String getFirmwareKey() {
		return mFirmwareKey;
	}

	public void setFirmwareKey(String firmwareKey) {
		mFirmwareKey = firmwareKey;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getReleaseNotes() {
		return mReleaseNotes;
	}

	public void setReleaseNotes(String releaseNotes) {
		mReleaseNotes = releaseNotes;
	}

	public String getFirmwareUrl() {
		return mFirmwareUrl;
	}

	public void setFirmwareUrl(String firmwareUrl) {
		mFirmwareUrl = firmwareUrl;
	}

	public void setDeviceType(String deviceType) {
		mDeviceType = deviceType;
	}

	public void setDeviceTypeId(Integer deviceTypeId) {
		mDeviceTypeId = deviceTypeId;
	}

	public void setCommit(String commit) {
		mCommit = commit;
	}

	public void setSubmitter(String submitter) {
		mSubmitter = submitter;
	}

	public void setPublishedAt(String publishedAt) {
		mPublishedAt = publishedAt;
	}

	public void setUpdatedAtUtc(String updatedAtUtc) {
		mUpdatedAtUtc = updatedAtUtc;
	}

	public void setCreatedAtUtc(String createdAtUtc) {
		mCreatedAtUtc = createdAtUtc;
	}
}
