/*
 * Holds one firmware record parsed by Gson from JSON, with each field filled from the key in its
 * @SerializedName. The getters and setters only read and replace those fields. toString builds a
 * multi-line debug dump that skips null fields. The static converter copies some of the fields
 * into a new BASFirmwareInfo that is marked as successful.
 */
package com.garvefen.iwoc.http.cloud.models;

import com.garvefen.iwoc.Constants;
import com.google.gson.annotations.SerializedName;

public class BASFirmwareInfoItem {

	@SerializedName("id")
	private String mId;

	@SerializedName("firmware_number")
	private String mFirmwareNumber;

	@SerializedName("device_type")
	private String mDeviceType;

	/**
	 * Integer rather than int, so a missing or null "device_type_id" stays null instead of
	 * becoming 0; toString and the converter both pass that null through.
	 */
	@SerializedName("device_type_id")
	private Integer mDeviceTypeId;

	@SerializedName("version_friendly")
	private String mVersionFriendly;

	@SerializedName("url")
	private String mUrl;

	@SerializedName("release_notes")
	private String mReleaseNotes;

	/**
	 * The version parts are kept as the raw strings received; nothing in this class parses them
	 * into numbers or compares them.
	 */
	@SerializedName("version_major")
	private String mVersionMajor;

	@SerializedName("version_minor")
	private String mVersionMinor;

	@SerializedName("version_update")
	private String mVersionUpdate;

	@SerializedName("commit_hash")
	private String mCommitHash;

	@SerializedName("commit_number")
	private String mCommitNumber;

	/**
	 * Kept as a raw string; this class never checks it against another version, and the converter
	 * does not copy it.
	 */
	@SerializedName("minimum_required_version")
	private String mMinimumRequiredVersion;

	@SerializedName("submitter")
	private String mSubmitter;

	@SerializedName("published_at")
	private String mPublishedAt;

	@SerializedName("updated_at_utc")
	private String mUpdatedAtUtc;

	@SerializedName("created_at_utc")
	private String mCreatedAtUtc;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getFirmwareNumber() {
		return mFirmwareNumber;
	}

	public void setFirmwareNumber(String firmwareNumber) {
		mFirmwareNumber = firmwareNumber;
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(String deviceType) {
		mDeviceType = deviceType;
	}

	public Integer getDeviceTypeId() {
		return mDeviceTypeId;
	}

	public void setDeviceTypeId(Integer deviceTypeId) {
		mDeviceTypeId = deviceTypeId;
	}

	public String getVersionFriendly() {
		return mVersionFriendly;
	}

	public void setVersionFriendly(String versionFriendly) {
		mVersionFriendly = versionFriendly;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getReleaseNotes() {
		return mReleaseNotes;
	}

	public void setReleaseNotes(String releaseNotes) {
		mReleaseNotes = releaseNotes;
	}

	public String getVersionMajor() {
		return mVersionMajor;
	}

	public void setVersionMajor(String versionMajor) {
		mVersionMajor = versionMajor;
	}

	public String getVersionMinor() {
		return mVersionMinor;
	}

	public void setVersionMinor(String versionMinor) {
		mVersionMinor = versionMinor;
	}

	public String getVersionUpdate() {
		return mVersionUpdate;
	}

	public void setVersionUpdate(String versionUpdate) {
		mVersionUpdate = versionUpdate;
	}

	public String getCommitHash() {
		return mCommitHash;
	}

	public void setCommitHash(String commitHash) {
		mCommitHash = commitHash;
	}

	public String getCommitNumber() {
		return mCommitNumber;
	}

	public void setCommitNumber(String commitNumber) {
		mCommitNumber = commitNumber;
	}

	public String getMinimumRequiredVersion() {
		return mMinimumRequiredVersion;
	}

	public void setMinimumRequiredVersion(String minimumRequiredVersion) {
		mMinimumRequiredVersion = minimumRequiredVersion;
	}

	public String getSubmitter() {
		return mSubmitter;
	}

	public void setSubmitter(String submitter) {
		mSubmitter = submitter;
	}

	public String getPublishedAt() {
		return mPublishedAt;
	}

	public void setPublishedAt(String publishedAt) {
		mPublishedAt = publishedAt;
	}

	public String getUpdatedAtUtc() {
		return mUpdatedAtUtc;
	}

	public void setUpdatedAtUtc(String updatedAtUtc) {
		mUpdatedAtUtc = updatedAtUtc;
	}

	public String getCreatedAtUtc() {
		return mCreatedAtUtc;
	}

	public void setCreatedAtUtc(String createdAtUtc) {
		mCreatedAtUtc = createdAtUtc;
	}

	/**
	 * Every line starts with one space and ends with Constants.NEWLINE, and null fields are left
	 * out entirely, so an object with only mId set prints as three lines: the header, " mId: ..."
	 * and "}".
	 */
	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		result.append(this.getClass().getSimpleName() + " Object {" + Constants.NEWLINE);

		if (this.mId != null) result.append(" mId: " + this.mId + Constants.NEWLINE);
		if (this.mFirmwareNumber != null) result.append(" mFirmwareNumber: " + this.mFirmwareNumber + Constants.NEWLINE);
		if (this.mDeviceType != null) result.append(" mDeviceType: " + this.mDeviceType + Constants.NEWLINE);
		// Calling mDeviceTypeId.toString is reached only after the null check; without it a
		// missing device_type_id would throw a NullPointerException here.
		if (this.mDeviceTypeId != null) result.append(" mDeviceTypeId: " + this.mDeviceTypeId.toString() + Constants.NEWLINE);
		if (this.mVersionFriendly != null) result.append(" mVersionFriendly: " + this.mVersionFriendly + Constants.NEWLINE);
		if (this.mUrl != null) result.append(" mUrl: " + this.mUrl + Constants.NEWLINE);
		if (this.mReleaseNotes != null) result.append(" mReleaseNotes: " + this.mReleaseNotes + Constants.NEWLINE);
		if (this.mVersionMajor != null) result.append(" mVersionMajor: " + this.mVersionMajor + Constants.NEWLINE);
		if (this.mVersionMinor != null) result.append(" mVersionMinor: " + this.mVersionMinor + Constants.NEWLINE);
		if (this.mVersionUpdate != null) result.append(" mVersionUpdate: " + this.mVersionUpdate + Constants.NEWLINE);
		if (this.mCommitHash != null) result.append(" mCommitHash: " + this.mCommitHash + Constants.NEWLINE);
		if (this.mCommitNumber != null) result.append(" mCommitNumber: " + this.mCommitNumber + Constants.NEWLINE);
		if (this.mMinimumRequiredVersion != null) result.append(" mMinimumRequiredVersion: " + this.mMinimumRequiredVersion + Constants.NEWLINE);
		if (this.mSubmitter != null) result.append(" mSubmitter: " + this.mSubmitter + Constants.NEWLINE);
		if (this.mPublishedAt != null) result.append(" mPublishedAt: " + this.mPublishedAt + Constants.NEWLINE);
		if (this.mUpdatedAtUtc != null) result.append(" mUpdatedAtUtc: " + this.mUpdatedAtUtc + Constants.NEWLINE);
		if (this.mCreatedAtUtc != null) result.append(" mCreatedAtUtc: " + this.mCreatedAtUtc + Constants.NEWLINE);
		result.append("}");

		return result.toString();
	}

	/**
	 * Copies fields across under new names: id becomes the firmware id, firmware_number the
	 * firmware key, version_friendly the version and commit_hash the commit. Version major, minor
	 * and update, commit number and minimum required version are not carried over. The argument
	 * must be non-null, since its getters are called without a check.
	 */
	public static BASFirmwareInfo convertBASFirmwareInfoItemToBASFirmwareInfo(BASFirmwareInfoItem basFirmwareInfoItem) {
		BASFirmwareInfo basFirmwareInfo = new BASFirmwareInfo();

		// Success is set to true without looking at any field, so it only says the result came
		// from a received item, not that the item is complete.
		basFirmwareInfo.setSuccess(true);
		basFirmwareInfo.setFirmwareId(basFirmwareInfoItem.getId());
		basFirmwareInfo.setFirmwareUrl(basFirmwareInfoItem.getUrl());
		basFirmwareInfo.setFirmwareKey(basFirmwareInfoItem.getFirmwareNumber());
		basFirmwareInfo.setVersion(basFirmwareInfoItem.getVersionFriendly());
		basFirmwareInfo.setReleaseNotes(basFirmwareInfoItem.getReleaseNotes());
		basFirmwareInfo.setDeviceType(basFirmwareInfoItem.getDeviceType());
		basFirmwareInfo.setDeviceTypeId(basFirmwareInfoItem.getDeviceTypeId());
		basFirmwareInfo.setCommit(basFirmwareInfoItem.getCommitHash());
		basFirmwareInfo.setSubmitter(basFirmwareInfoItem.getSubmitter());
		basFirmwareInfo.setPublishedAt(basFirmwareInfoItem.getPublishedAt());
		basFirmwareInfo.setUpdatedAtUtc(basFirmwareInfoItem.getUpdatedAtUtc());
		basFirmwareInfo.setCreatedAtUtc(basFirmwareInfoItem.getCreatedAtUtc());

		return basFirmwareInfo;
	}
}
