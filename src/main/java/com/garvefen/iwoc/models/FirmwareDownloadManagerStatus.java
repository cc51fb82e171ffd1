/*
 * Mutable status record for the firmware download manager. It holds a status code, a message, a
 * percentage kept as text and per-firmware-type info slots. Status codes fall into groups: 101–114
 * for cloud steps, 200–234 for collection and device steps, 260, 270–273 for device problems and
 * failures, and 300–304 for overall states. The firmware info array has FW_TYPE_COUNT slots
 * addressed by type index; only FW000013_INDEX exists, so every per-type array here has one slot.
 */
package com.garvefen.iwoc.models;

import com.garvefen.iwoc.http.cloud.models.BASFirmwareInfo;
import com.garvefen.iwoc.http.cloud.models.BASFirmwareInfoList;

public class FirmwareDownloadManagerStatus {

   public static final int FW000013_INDEX = 0;
   /**
    * Sizes the info and download-flag arrays and bounds the release-notes loop.
    */
   public static final int FW_TYPE_COUNT = 1;

   //fw download manager status update codes
   public static final int CLOUD_AUTHENTICATION_SUCCESSFUL = 101;
   /**
    * Cloud step codes alternate in pairs, with odd values for success and even values for failure.
    */
   public static final int CLOUD_AUTHENTICATION_FAILURE = 102;
   public static final int GET_SINGLE_CLOUD_FW_INFO_SUCCESSFUL = 103;
   public static final int GET_SINGLE_CLOUD_FW_INFO_FAILURE = 104;
   public static final int GET_ALL_CLOUD_FW_INFO_SUCCESSFUL = 105;
   public static final int GET_ALL_CLOUD_FW_INFO_FAILURE = 106;
   public static final int GET_ALL_DEVICE_FW_INFO_SUCCESSFUL = 107;
   public static final int GET_ALL_DEVICE_FW_INFO_FAILURE = 108;
   public static final int GET_SINGLE_CLOUD_FW_DOWNLOAD_SUCCESSFUL = 109;
   public static final int GET_SINGLE_CLOUD_FW_DOWNLOAD_FAILURE = 110;
   public static final int GET_ALL_CLOUD_FW_DOWNLOAD_SUCCESSFUL = 111;
   public static final int GET_ALL_CLOUD_FW_DOWNLOAD_FAILURE = 112;
   public static final int GET_SINGLE_CLOUD_FW_LIST_INFO_SUCCESSFUL = 113;
   public static final int GET_SINGLE_CLOUD_FW_LIST_INFO_FAILURE = 114;

   /**
    * Device codes: FirmwareUpdaterStatus.isErrorStatus treats 271–273 and 304 as errors.
    */
   public static final int DEVICE_FW_DELETE_START = 211;
   public static final int DEVICE_FW_DELETE_SUCCESS = 213;
   public static final int DEVICE_FW_PUT_START = 220;
   public static final int DEVICE_FW_PUT_SUCCESS = 222;
   public static final int DEVICE_FW_INSTALL_PERCENTAGE_UPDATE = 223;
   public static final int DEVICE_FW_INSTALL_START = 230;
   public static final int DEVICE_FW_INSTALL_SUCCESS = 232;
   public static final int DEVICE_FW_SEARCHING_FOR_DEVICE = 233;
   public static final int DEVICE_FW_VERIFY_VERSION = 234;

   public static final int TOTAL_FW_INSTALL_PERCENTAGE_UPDATE = 260;

   public static final int DEVICE_NETWORK_PROBLEM = 270;
   public static final int DEVICE_FW_DELETE_FAILURE = 271;
   public static final int DEVICE_FW_PUT_FAILURE = 272;
   public static final int DEVICE_FW_INSTALL_FAILURE = 273;

   public static final int FW_UPDATE_INFORMATION_COLLECTION_COMPLETE = 200;
   public static final int PREPARING_STATE = 300;
   public static final int UPDATING_STATE = 301;
   public static final int VERIFYING_STATE = 302;
   public static final int SUCCESS_STATE = 303;
   public static final int ERROR_STATE = 304;

   /**
    * -1 until set, which matches none of the defined codes.
    */
   private int mStatusCode = -1;
   private String mStatusMessage = "";

   /**
    * Slots stay null until filled; readers must allow for null entries.
    */
   private BASFirmwareInfo mBASFirmwareInfo[] = new BASFirmwareInfo[FW_TYPE_COUNT];

   private BASFirmwareInfoList mBASFirmwareInfoList;

   /**
    * Kept as a String here, unlike the int percentage in FirmwareUpdaterStatus.
    */
   private String mUpdatePercentageComplete = "";

   /**
    * One flag per firmware type, false until set.
    */
   public boolean[] mDownloadSuccessful = new boolean[FW_TYPE_COUNT];

   public int getStatusCode() {
      return mStatusCode;
   }

   public void setStatusCode(final int statusCode) {
      mStatusCode = statusCode;
   }

   public String getStatusMessage() {
      return mStatusMessage;
   }

   public void setStatusMessage(final String statusMessage) {
      mStatusMessage = statusMessage;
   }

   public BASFirmwareInfo[] getBASFirmwareInfo() {
      return mBASFirmwareInfo;
   }

   public void setBASFirmwareInfo(BASFirmwareInfo[] BASFirmwareInfo) {
      // Stores the caller's array itself, without copying it. It must have at least FW_TYPE_COUNT
      // entries, or buildReleaseNotesForAllDeviceTypes indexes past its end.
      mBASFirmwareInfo = BASFirmwareInfo;
   }

   public BASFirmwareInfo getBASFirmwareInfo(int index) {
      // The index must lie in 0..FW_TYPE_COUNT-1, which is only 0 here.
      return mBASFirmwareInfo[index];
   }

   public void setBASFirmwareInfo(BASFirmwareInfo BASFirmwareInfo, int index) {
      mBASFirmwareInfo[index] = BASFirmwareInfo;
   }

   public BASFirmwareInfoList getDevOnlyBASFirmwareInfoList() {
      return mBASFirmwareInfoList;
   }

   public void setDevOnlyBASFirmwareInfoList(BASFirmwareInfoList basFirmwareInfoList) {
      mBASFirmwareInfoList = basFirmwareInfoList;
   }

   /**
    * Joins the release notes of the non-null slots in index order with no separator. It returns ""
    * when every slot is null.
    */
   public String buildReleaseNotesForAllDeviceTypes() {
      String retval = "";
      for (int i = 0; i < FW_TYPE_COUNT; i++) {
         if (mBASFirmwareInfo[i] != null) {
            retval += mBASFirmwareInfo[i].getReleaseNotes();
         }
      }
      return retval;
   }

   public String getUpdatePercentageComplete() {
      return mUpdatePercentageComplete;
   }

   public void setUpdatePercentageComplete(String updatePercentageComplete) {
      mUpdatePercentageComplete = updatePercentageComplete;
   }

}
