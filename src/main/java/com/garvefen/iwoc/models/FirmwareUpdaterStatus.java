/*
 * Mutable progress record for one device's firmware update: a status code, a message and an
 * integer percentage. BleDeviceData owns one instance, changes it in place and emits that same
 * object to subscribers. isErrorStatus classifies codes taken from FirmwareDownloadManagerStatus.
 */
package com.garvefen.iwoc.models;

import com.garvefen.iwoc.Constants;

public class FirmwareUpdaterStatus {

   private int mStatusCode = -1;
   private String mStatusMessage = "";

   private int mUpdatePercentageComplete = 0;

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

   public int getUpdatePercentageComplete() {
      return mUpdatePercentageComplete;
   }

   public void setUpdatePercentageComplete(int updatePercentageComplete) {
      mUpdatePercentageComplete = updatePercentageComplete;
   }

   /**
    * True only for ERROR_STATE (304) and the delete, put and install failures (271–273).
    * DEVICE_NETWORK_PROBLEM (270) and -1 return false.
    */
   public boolean isErrorStatus() {
      boolean isErrorStatus = false;
      switch(mStatusCode) {
         case FirmwareDownloadManagerStatus.ERROR_STATE:
         case FirmwareDownloadManagerStatus.DEVICE_FW_DELETE_FAILURE:
         case FirmwareDownloadManagerStatus.DEVICE_FW_PUT_FAILURE:
         case FirmwareDownloadManagerStatus.DEVICE_FW_INSTALL_FAILURE:
            isErrorStatus = true;
            break;
         default:
            break;
      }
      return isErrorStatus;
   }

   @Override
   public String toString() {
      StringBuilder result = new StringBuilder();

      result.append(getClass().getSimpleName() + " Object {" + Constants.NEWLINE);
      result.append(" mStatusCode: " + mStatusCode + Constants.NEWLINE);
      // A null message is left out of the output instead of printing "null".
      if(mStatusMessage != null) {
         result.append(" mStatusMessage: " + mStatusMessage + Constants.NEWLINE);
      }
      result.append(" mUpdatePercentageComplete: " + mUpdatePercentageComplete + Constants.NEWLINE);

      result.append("}");

      return result.toString();
   }

}
