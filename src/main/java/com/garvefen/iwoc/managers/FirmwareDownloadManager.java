/*
 * Tracks which firmware the cloud offers, downloads the file when the cached version differs,
 * stores its version and release notes in SharedPreferences, and reports whether connected BLE
 * devices need an update. A check starts in startCheckIsFirmwareUpdateAvailableProcess. With
 * Internet access it fetches a download token and then either the firmware list (development
 * builds) or the single firmware info followed by a file download. Without Internet access it
 * loads the cached version info instead. Each step writes a status code and message into one
 * shared FirmwareDownloadManagerStatus and pushes it to the emitter given to setEmitter.
 * Separately, device status updates from DeviceManager add entries to an available-updates list
 * that subscribeForAvailableUpdates subscribers receive.
 */
package com.garvefen.iwoc.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.garvefen.iwoc.IwocApplication;
import com.garvefen.iwoc.R;
import com.garvefen.iwoc.http.HttpTask;
import com.garvefen.iwoc.http.cloud.BASAuth;
import com.garvefen.iwoc.http.cloud.BASFirmware;
import com.garvefen.iwoc.http.cloud.models.BASAccessToken;
import com.garvefen.iwoc.http.cloud.models.BASAuthInfo;
import com.garvefen.iwoc.http.cloud.models.BASFirmwareInfo;
import com.garvefen.iwoc.http.cloud.models.BASFirmwareInfoItem;
import com.garvefen.iwoc.http.cloud.models.BASFirmwareInfoList;
import com.garvefen.iwoc.http.cloud.models.CloudMessage;
import com.garvefen.iwoc.models.BleDeviceData;
import com.garvefen.iwoc.models.FirmwareDownloadManagerStatus;
import com.garvefen.iwoc.models.FirmwareUpdaterStatus;
import com.garvefen.iwoc.network.Reachability;
import com.garvefen.iwoc.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import retrofit.Response;

/**
 * Shared through the synchronized static getInstance. The constructor is public, though, and every
 * instance subscribes to DeviceManager when it is built.
 */
public class FirmwareDownloadManager {

    private static final String TAG = FirmwareDownloadManager.class.getSimpleName();

    /**
     * Both suffixes are appended to a firmware type key to build preference keys; for example,
     * "FW000013" + FW_VERSION_KEY gives "FW000013VERSION".
     */
    private static final String FW_VERSION_KEY = "VERSION";
    private static final String FW_RELEASE_NOTES_KEY = "REL_NOTES";

    /**
     * Filled by the inject call at the top of the constructor, so neither field may be touched
     * before that line.
     */
    @Inject
    DeviceManager deviceManager;
    @Inject
    SharedPreferences sharedPreferences;

    /**
     * Gates most of the logging here, though a few Log calls ignore it.
     */
    private boolean mLoggingOn = true;
    /**
     * One counter is shared by the token, info and download retries, and only clearErrorStatus
     * resets it, on a success. With TRY_COUNT_LIMIT at 2, a step that keeps failing runs three
     * times: counts 0 and 1 each increment and retry, and count 2 reports failure.
     */
    private int mTryCount = 0;
    private Context mContext;
    private static final int TRY_COUNT_LIMIT = 2;

    /**
     * Collections.synchronizedList makes single add and get calls synchronized. This same list
     * instance, not a copy, is what emitAvailableUpdates hands to subscribers.
     */
    private final List<BASFirmwareInfo> mAvailableUpdatesList = Collections.synchronizedList(new ArrayList<BASFirmwareInfo>());
    /**
     * Built once in the constructor; consumers run on the Android main thread because of
     * observeOn.
     */
    private Observable<List<BASFirmwareInfo>> mAvailableUpdatesObservable;
    /**
     * Observable.create runs the subscribe callback once per subscriber, and each run overwrites
     * this field, so emissions reach the subscriber that subscribed last.
     */
    private ObservableEmitter<List<BASFirmwareInfo>> mAvailableUpdatesEmitter;

    /**
     * While true, getFirmwareCloudVersionInfo and getFirmwareCloudVersionList do nothing. It is
     * set on final failures and cleared on successes.
     */
    private boolean mErrorStatus = false;
    private String mUpdateAlertString = "";                         // comma-separated firmware versions
    /**
     * Accumulated by buildReleaseNotesAndUpdateAlertString and reset at the start of
     * isFirmwareUpdateAvailable, as is mUpdateAlertString.
     */
    private String mReleaseNotes = "";
    /**
     * Null until setEmitter is called; until then, status changes are stored in the status object
     * but not pushed.
     */
    private ObservableEmitter<? super FirmwareDownloadManagerStatus> mEmitter;
    /**
     * Holds the current status code and message plus a per-index firmware info entry and download
     * flag. Each step of the check writes into this one object.
     */
    private FirmwareDownloadManagerStatus mFirmwareDownloadManagerStatus = new FirmwareDownloadManagerStatus();

    /**
     * Passed unchanged to every token request.
     */
    private BASAuthInfo mUserAuthInfo = new BASAuthInfo();
    /**
     * Replaced with the body of each successful token response.
     */
    protected BASAccessToken mCloudToken = new BASAccessToken();
    private static FirmwareDownloadManager sInstance;

    /**
     * While false, areAllCloudFirmwareDownloadsComplete and areAllCloudFirmwareVersionsReported
     * return true without checking anything.
     */
    private boolean mIsCloudFwDownloadPossible = true;   // we assume if we have an Internet connection then we can download.
    // otherwise we access a cache of known fw information

    private HashMap<BleDeviceData, Disposable> mDeviceConsumerMap = new HashMap<>();
    /**
     * Receives each device DeviceManager reports and subscribes to that device's status updates
     * once. Map lookups rely on BleDeviceData's equals and hashCode.
     */
    private Consumer<BleDeviceData> mDeviceManagerConsumer = new Consumer<BleDeviceData>() {
        @Override
        public void accept(BleDeviceData bleDeviceData) throws Exception {
            // Skips a device that is already in the map, so a device reported again does not get a
            // second subscription.
            if(!mDeviceConsumerMap.containsKey(bleDeviceData)) {
                // Keeps the Disposable so cleanup can end this subscription later.
                mDeviceConsumerMap.put(bleDeviceData, bleDeviceData.subscribeToStatusUpdates(TAG, getDeviceConsumer(bleDeviceData)));
            }
        }

        @NonNull
        private Consumer<Integer> getDeviceConsumer(final BleDeviceData bleDeviceData) {
            return new Consumer<Integer>() {
                @Override
                public void accept(Integer updateCode) throws Exception {
                    // Only a new software version rebuilds the available-updates list; all other
                    // codes are ignored.
                    if(updateCode == BleDeviceData.SW_VERSION_UPDATED) {
                        // The list is updated before it is emitted, so subscribers see the new
                        // entry in the same emission.
                        updateAvailableUpdatesList(bleDeviceData);
                        emitAvailableUpdates();
                    }
                }
            };
        }
    };

    /**
     * Returns true if the list already has an entry whose key equals the device type and whose
     * version differs from the device's software version. For example, an entry {FW000013, "3.0"}
     * against a FW000013 device on "2.5" returns true, so updateAvailableUpdatesList adds nothing.
     */
    private boolean isFirmwareAvailableForThisType(BleDeviceData bleDeviceData) {
        for (BASFirmwareInfo availableUpdate: mAvailableUpdatesList) {
            if (bleDeviceData.getDeviceType().equals(availableUpdate.getFirmwareKey())) {
                if (!bleDeviceData.getSwVersion().equals(availableUpdate.getVersion())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * subscribeOn(Schedulers.io()) means the emitter is captured on an io thread, slightly after
     * subscribe returns. The constructor calls this before anyone can reach
     * subscribeForAvailableUpdates, which dereferences the observable.
     */
    private void createAvailableUpdatesObservable() {
        mAvailableUpdatesObservable = Observable.create(new ObservableOnSubscribe<List<BASFirmwareInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BASFirmwareInfo>> emitter) {
                mAvailableUpdatesEmitter = emitter;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Does nothing before the first subscription or after that subscriber disposes.
     */
    private void emitAvailableUpdates() {
        if(mAvailableUpdatesEmitter != null && !mAvailableUpdatesEmitter.isDisposed()){
            mAvailableUpdatesEmitter.onNext(mAvailableUpdatesList);
        }
    }

    /**
     * The subscriber name is used only in the log line.
     */
    public Disposable subscribeForAvailableUpdates(String subscriber, Consumer<List<BASFirmwareInfo>> updateEmitterConsumer) {
        if(mLoggingOn) Log.i(TAG, subscriber + " subscribed to Available Updates");
        return mAvailableUpdatesObservable.subscribe(updateEmitterConsumer);
    }

    /**
     * Builds an entry from the version cached for the device type, with "0" meaning nothing is
     * cached. It adds the entry only if a version is cached, that version differs from the
     * device's, and the device version is not UNKNOWN_SW_VERSION. For example, cached "3.0" and
     * device "2.5" adds {FW000013, "3.0"}, while device "3.0" adds nothing. Entries are only ever
     * added here.
     */
    private void updateAvailableUpdatesList(BleDeviceData bleDeviceData) {
        if (!isFirmwareAvailableForThisType(bleDeviceData)) {
            BASFirmwareInfo availableUpdate = new BASFirmwareInfo();
            availableUpdate.setFirmwareKey(bleDeviceData.getDeviceType());
            availableUpdate.setVersion(sharedPreferences.getString(bleDeviceData.getDeviceType() + FW_VERSION_KEY, "0"));
            if(!availableUpdate.getVersion().equals("0")
                    && !bleDeviceData.getSwVersion().equals(availableUpdate.getVersion()) && !bleDeviceData.getSwVersion().equals(BleDeviceData.UNKNOWN_SW_VERSION)){
                mAvailableUpdatesList.add(availableUpdate);
            }
        }
    }

    public FirmwareDownloadManagerStatus getFirmwareDownloadManagerStatus() {
        return mFirmwareDownloadManagerStatus;
    }

    /**
     * Later status writes go into the object passed here.
     */
    public void setFirmwareDownloadManagerStatus(FirmwareDownloadManagerStatus firmwareDownloadManagerStatus) {
        this.mFirmwareDownloadManagerStatus = firmwareDownloadManagerStatus;
    }

    public ObservableEmitter<? super FirmwareDownloadManagerStatus> getEmitter() {
        return mEmitter;
    }

    /**
     * The owner of the status observable passes its emitter here, and emitStatusToObservers pushes
     * to it.
     */
    public void setEmitter(ObservableEmitter<? super FirmwareDownloadManagerStatus> emitter) {
        this.mEmitter = emitter;
    }

    /**
     * Stores context.getApplicationContext() rather than the caller's context, so the shared
     * instance holds the application context.
     */
    public static synchronized FirmwareDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirmwareDownloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public FirmwareDownloadManager(Context applicationContext) {
        IwocApplication.getApplicationComponent().inject(this);
        this.mContext = applicationContext;
        deviceManager.subscribe(TAG, mDeviceManagerConsumer);
        createAvailableUpdatesObservable();
    }

    /**
     * Also re-entered by the token retry in the release path, so each retry checks reachability
     * again and can fall through to the cache branch.
     */
    public void startCheckIsFirmwareUpdateAvailableProcess() {
        if (Reachability.isInternetAvailable(mContext)) {
            mIsCloudFwDownloadPossible = true;
            // Development builds take the list path, which stops after storing the list and never
            // downloads a file.
            if (Utils.isDevelopmentBuild()) {
                getFirmwareDownloadTokenAndFirmwareList();
            } else {
                getFirmwareDownloadTokenAndFirmwareInfo();
            }
        } else {
            // Going offline loads the cached info and then reports
            // GET_ALL_CLOUD_FW_DOWNLOAD_FAILURE, so observers learn that no cloud data came.
            mIsCloudFwDownloadPossible = false;
            getCachedFwVersionInfo();
            updateStatusAndEmitToObservers("from cache, GET_ALL_CLOUD_FW_DOWNLOAD_FAILURE ", FirmwareDownloadManagerStatus.GET_ALL_CLOUD_FW_DOWNLOAD_FAILURE);
        }
    }

    /**
     * For each index it maps the index to a key and reads "<key>VERSION" and "<key>REL_NOTES",
     * defaulting each to "". It then replaces the status entry with a new BASFirmwareInfo that
     * carries only those two fields, so any cloud URL held there is gone afterwards.
     */
    public void getCachedFwVersionInfo() {

        for (int i = 0; i < FirmwareDownloadManagerStatus.FW_TYPE_COUNT; i++) {
            String fwKey = convertFirmwareIndexToKey(i);
            String version = sharedPreferences.getString(fwKey + FW_VERSION_KEY, "");
            String releaseNotes = sharedPreferences.getString(fwKey + FW_RELEASE_NOTES_KEY, "");
            if (mLoggingOn) Log.d(TAG, "version from sharedpref " + version + " " + releaseNotes);
            BASFirmwareInfo fwInfo = new BASFirmwareInfo();
            fwInfo.setVersion(version);
            fwInfo.setReleaseNotes(releaseNotes);

            getFirmwareDownloadManagerStatus().setBASFirmwareInfo(fwInfo, i);
        }
    }


    /**
     * True as soon as any entry has a non-empty version, and false when the array is null. After
     * getCachedFwVersionInfo with nothing stored, every version is "", so this returns false.
     */
    public boolean isCachedFirmwareAvailable() {
        BASFirmwareInfo[] basFirmwareInfo = getFirmwareDownloadManagerStatus().getBASFirmwareInfo();
        if (basFirmwareInfo != null) {
            for (BASFirmwareInfo fwInfo : basFirmwareInfo) {
                if (!TextUtils.isEmpty(fwInfo.getVersion())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Release-build path: token, then firmware info, then download, each step started from the
     * previous step's success callback.
     */
    private void getFirmwareDownloadTokenAndFirmwareInfo() {
        BASAuth userAuth = new BASAuth();
        userAuth.getFirmwareDownloadToken(mUserAuthInfo, getFirmwareDownloadTokenAndFirmwareInfoDelegates());
    }

    @NonNull
    private HttpTask.CloudAsyncResponse getFirmwareDownloadTokenAndFirmwareInfoDelegates() {
        return new HttpTask.CloudAsyncResponse() {
            @Override
            public void onCloudResponse(Response result) {
                // Resetting the retry count here gives the info and download steps a full set of
                // retries of their own.
                clearErrorStatus();
                mIsInternetAvailable = true;
                mIsCloudFwDownloadPossible = true;
                // A body of any other type emits nothing and ends the chain here.
                if (Utils.isInstanceOf(result.body(), BASAccessToken.class)) {
                    mCloudToken = (BASAccessToken) result.body();
                    updateStatusAndEmitToObservers(result.message() + ", CLOUD_AUTHENTICATION_SUCCESSFUL", FirmwareDownloadManagerStatus.CLOUD_AUTHENTICATION_SUCCESSFUL);
                    getFirmwareCloudVersionInfo();
                }
            }

            @Override
            public void onCloudError(CloudMessage error) {
                // After the last retry it reports failure, marks the cloud as unreachable and
                // loads the cached info, so later checks use cached versions.
                if (mTryCount >= TRY_COUNT_LIMIT) {
                    updateStatusAndEmitToObservers(error.getMessage() + ", CLOUD_AUTHENTICATION_FAILURE", FirmwareDownloadManagerStatus.CLOUD_AUTHENTICATION_FAILURE);
                    mErrorStatus = true;
                    mIsInternetAvailable = false;
                    mIsCloudFwDownloadPossible = false;
                    getCachedFwVersionInfo();
                } else {
                    mTryCount++;
                    Log.d(TAG, "try again, try count = " + mTryCount);
                    startCheckIsFirmwareUpdateAvailableProcess();
                }
            }
        };
    }

    /**
     * Development path: on an error it makes no retry and emits both the authentication failure
     * and the cache failure.
     */
    private void getFirmwareDownloadTokenAndFirmwareList() {
        BASAuth userAuth = new BASAuth();
        userAuth.getFirmwareDownloadToken(mUserAuthInfo, new HttpTask.CloudAsyncResponse() {
            @Override
            public void onCloudResponse(Response result) {
                mErrorStatus = false;
                mIsInternetAvailable = true;
                mIsCloudFwDownloadPossible = true;
                if (Utils.isInstanceOf(result.body(), BASAccessToken.class)) {
                    mCloudToken = (BASAccessToken) result.body();
                    updateStatusAndEmitToObservers(result.message() + ", CLOUD_AUTHENTICATION_SUCCESSFUL", FirmwareDownloadManagerStatus.CLOUD_AUTHENTICATION_SUCCESSFUL);
                    getFirmwareCloudVersionList();
                }
            }

            @Override
            public void onCloudError(CloudMessage error) {
                updateStatusAndEmitToObservers(error.getMessage() + ", CLOUD_AUTHENTICATION_FAILURE", FirmwareDownloadManagerStatus.CLOUD_AUTHENTICATION_FAILURE);
                mErrorStatus = true;
                mIsInternetAvailable = false;
                mIsCloudFwDownloadPossible = false;
                getCachedFwVersionInfo();
                updateStatusAndEmitToObservers("from cache, GET_ALL_CLOUD_FW_DOWNLOAD_FAILURE ", FirmwareDownloadManagerStatus.GET_ALL_CLOUD_FW_DOWNLOAD_FAILURE);
            }
        });
    }

    /**
     * The code is set before the message, and then the same mutable status instance is emitted. An
     * observer that keeps the object and reads it later therefore sees the newest status, not the
     * one it was sent with.
     */
    private void updateStatusAndEmitToObservers(String message, int status) {
        if (mLoggingOn)
            Log.e(TAG, "FWUpdateManager, emit status -- " + message + " FirmwareDownloadManagerStatus = " + Utils.convertIntToString(status));
        mFirmwareDownloadManagerStatus.setStatusCode(status);
        mFirmwareDownloadManagerStatus.setStatusMessage(message);
        emitStatusToObservers();
    }

    /**
     * The retry branch in getFirmwareDownloadUrlDelegates calls back into this method, and it
     * proceeds because mErrorStatus is set only on the final failure.
     */
    private void getFirmwareCloudVersionInfo() {
        if (!mErrorStatus) {
            getFirmwareDownloadUrlFromToken("FW000013");
        }
    }

    private void getFirmwareCloudVersionList() {
        if (!mErrorStatus) {
            getFirmwareList("FW000013");
        }
    }

    /**
     * On success the whole list is stored on the status object for development use. A failure sets
     * mErrorStatus and is not retried.
     */
    private void getFirmwareList(final String fwType) {
        BASFirmware basFirmware = new BASFirmware();
        basFirmware.getFirmwareList(fwType, new HttpTask.CloudAsyncResponse() {
            @Override
            public void onCloudResponse(Response result) {
                mErrorStatus = false;
                if (Utils.isInstanceOf(result.body(), BASFirmwareInfoList.class)) {
                    BASFirmwareInfoList cloudFirmwareInfoList = (BASFirmwareInfoList) result.body();
                    mFirmwareDownloadManagerStatus.setDevOnlyBASFirmwareInfoList(cloudFirmwareInfoList);
                    updateStatusAndEmitToObservers(result.message() + ", GET_SINGLE_CLOUD_FW_LIST_INFO_SUCCESSFUL, " + fwType, FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_LIST_INFO_SUCCESSFUL);

                }
            }

            @Override
            public void onCloudError(CloudMessage error) {
                mErrorStatus = true;
                updateStatusAndEmitToObservers(error.getMessage() + ", GET_SINGLE_CLOUD_FW_LIST_INFO_FAILURE, " + fwType, FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_LIST_INFO_FAILURE);
            }
        });
    }


    /**
     * Only requests the info here; the returned delegates store it and start the download.
     */
    private void getFirmwareDownloadUrlFromToken(String fwType) {
        BASFirmware basFirmware = new BASFirmware();
        basFirmware.getFirmwareDownloadUrlFromToken(fwType, getFirmwareDownloadUrlDelegates(fwType));
    }

    @NonNull
    private HttpTask.CloudAsyncResponse getFirmwareDownloadUrlDelegates(final String fwType) {
        // The info is stored at the index derived from the response's own firmware key.
        // downloadCloudFirmware(fwType) then reads its URL from that entry.
        return new HttpTask.CloudAsyncResponse() {
            @Override
            public void onCloudResponse(Response result) {
                clearErrorStatus();
                if (Utils.isInstanceOf(result.body(), BASFirmwareInfo.class)) {
                    BASFirmwareInfo cloudFirmwareInfo = (BASFirmwareInfo) result.body();
                    setFirmwareStatusWithInfo(cloudFirmwareInfo);
                    updateStatusAndEmitToObservers(result.message() + ", GET_SINGLE_CLOUD_FW_INFO_SUCCESSFUL, " + fwType, FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_INFO_SUCCESSFUL);
                    //continue with cloud firmware download
                    downloadCloudFirmware(fwType);
                }
            }

            @Override
            public void onCloudError(CloudMessage error) {
                // The retry goes through getFirmwareCloudVersionInfo, which does nothing once
                // mErrorStatus is true.
                if (mTryCount >= TRY_COUNT_LIMIT) {
                    mErrorStatus = true;
                    updateStatusAndEmitToObservers(error.getMessage() + ", GET_SINGLE_CLOUD_FW_INFO_FAILURE, " + fwType, FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_INFO_FAILURE);
                } else {
                    mTryCount++;
                    Log.d(TAG, "try again, try count = " + mTryCount);
                    getFirmwareCloudVersionInfo();
                }
            }
        };
    }

    /**
     * The counterpart of the failure branches: any successful step restores full retries and lifts
     * the mErrorStatus guard.
     */
    private void clearErrorStatus() {
        mTryCount = 0;
        mErrorStatus = false;
    }

    /**
     * A download is needed unless the cloud version in the status entry equals the cached
     * "<fwType>VERSION" string exactly. For example, cloud "3.1" against cached "3.0" returns
     * true, and cloud "3.1" against cached "3.1" returns false.
     */
    public boolean isNewFirmwareDownloadNeeded(String fwType) {
        boolean isNewFirmwareDownloadNeeded = true;
        String cloudVersion = getFirmwareDownloadManagerStatus().getBASFirmwareInfo(convertFirmwareKeyToIndex(fwType)).getVersion();
        String cachedVersion = sharedPreferences.getString(fwType + FW_VERSION_KEY, "");
        if (cloudVersion.equals(cachedVersion)) {
            isNewFirmwareDownloadNeeded = false;
        }
        if (mLoggingOn)
            Log.d(TAG, "fwtype " + fwType + " cloudVersion " + cloudVersion + " cachedVersion " + cachedVersion + " return " + isNewFirmwareDownloadNeeded);
        return isNewFirmwareDownloadNeeded;
    }

    /**
     * Called only after a successful download, so the cache describes the file that was fetched.
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private void saveFirmwareInfoToSharedPreferences(String fwType, int firmwareTypeIndex) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (mLoggingOn)
            Log.d(TAG, "fwtype " + fwType + " version " + mFirmwareDownloadManagerStatus.getBASFirmwareInfo(firmwareTypeIndex).getVersion());
        editor.putString(fwType + FW_VERSION_KEY, mFirmwareDownloadManagerStatus.getBASFirmwareInfo(firmwareTypeIndex).getVersion());
        editor.putString(fwType + FW_RELEASE_NOTES_KEY, getReleaseNotesForFwType(firmwareTypeIndex));
        editor.apply();
    }

    /**
     * Requires the status entry for fwType to hold cloud info with a URL, as
     * setFirmwareStatusWithInfo provides.
     */
    public void downloadCloudFirmware(String fwType) {
        int fwIndex = convertFirmwareKeyToIndex(fwType);
        String downloadUrl = mFirmwareDownloadManagerStatus.getBASFirmwareInfo(fwIndex).getFirmwareUrl();
        downloadCloudFirmware(fwType, fwIndex, downloadUrl);
    }

    /**
     * The file is saved as "<fwType>.B64", for example "FW000013.B64". If the cached version
     * already matches, no request is made and collection is reported as complete directly.
     */
    private void downloadCloudFirmware(final String fwType, final int firmwareTypeIndex, String downloadUrl) {
        BASFirmware basFirmware = new BASFirmware();
        String filename = buildFirmwareTypeFilename(fwType);
        if (isNewFirmwareDownloadNeeded(fwType)) {
            Log.e(TAG, "download " + fwType + " from " + downloadUrl);
            basFirmware.downloadFromUrl(downloadUrl, filename, mContext, getDownloadCloudFirmwareDelegates(fwType, firmwareTypeIndex));
        } else {
            updateStatusAndEmitToObservers("no download, FW_UPDATE_INFORMATION_COLLECTION_COMPLETE " + fwType, FirmwareDownloadManagerStatus.FW_UPDATE_INFORMATION_COLLECTION_COMPLETE);
        }
    }

    @NonNull
    private HttpTask.CloudAsyncResponse getDownloadCloudFirmwareDelegates(final String fwType, final int firmwareTypeIndex) {
        return new HttpTask.CloudAsyncResponse() {

            @Override
            public void onCloudResponse(Response result) {
                clearErrorStatus();
                // A null body leaves the download flag unset, so the "all complete" checks below
                // stay false for that type.
                if (result.body() != null) {
                    mFirmwareDownloadManagerStatus.mDownloadSuccessful[convertFirmwareKeyToIndex(fwType)] = true;
                    // Saving before emitting means an observer that reacts to the success status
                    // already sees the new cached version.
                    saveFirmwareInfoToSharedPreferences(fwType, firmwareTypeIndex);
                    updateStatusAndEmitToObservers(result.message() + ", GET_SINGLE_CLOUD_FW_DOWNLOAD_SUCCESSFUL, " + fwType, FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_DOWNLOAD_SUCCESSFUL);
                }
                // With cloud downloads possible, this needs every mDownloadSuccessful flag to be
                // set.
                if (areAllCloudFirmwareDownloadsComplete()) {
                    updateStatusAndEmitToObservers(result.message() + ", GET_ALL_CLOUD_FW_DOWNLOAD_SUCCESSFUL", FirmwareDownloadManagerStatus.GET_ALL_CLOUD_FW_DOWNLOAD_SUCCESSFUL);
                }
                // Collection is complete only when every version has also been reported, not
                // merely downloaded.
                if (areAllCloudFirmwareDownloadsComplete() && areAllCloudFirmwareVersionsReported()) {
                    updateStatusAndEmitToObservers(result.message() + ", FW_UPDATE_INFORMATION_COLLECTION_COMPLETE " + fwType, FirmwareDownloadManagerStatus.FW_UPDATE_INFORMATION_COLLECTION_COMPLETE);
                }
            }

            @Override
            public void onCloudError(CloudMessage error) {

                if (mTryCount >= TRY_COUNT_LIMIT) {
                    mErrorStatus = true;
                    updateStatusAndEmitToObservers(error.getMessage() + ", GET_SINGLE_CLOUD_FW_DOWNLOAD_FAILURE, " + fwType, FirmwareDownloadManagerStatus.GET_SINGLE_CLOUD_FW_DOWNLOAD_FAILURE);
                } else {
                    mTryCount++;
                    Log.d(TAG, "try again, try count = " + mTryCount);
                    // The retry goes back through the public overload, so the URL is looked up
                    // again and isNewFirmwareDownloadNeeded is rechecked.
                    downloadCloudFirmware(fwType);
                }
            }
        };
    }

    /**
     * Returns true whenever mIsCloudFwDownloadPossible is false; otherwise it returns false on the
     * first index whose download flag is unset.
     */
    private boolean areAllCloudFirmwareDownloadsComplete() {
        boolean allComplete = true;
        if (mIsCloudFwDownloadPossible) {
            // FW_TYPE_COUNT is 1, so only index 0 is checked, the one firmware type mapped by
            // convertFirmwareKeyToIndex.
            for (int i = 0; i < FirmwareDownloadManagerStatus.FW_TYPE_COUNT; i++) {
                if (!mFirmwareDownloadManagerStatus.mDownloadSuccessful[i]) {
                    allComplete = false;
                    break;
                }
            }
        }
        return allComplete;
    }

    private void setFirmwareStatusWithInfo(BASFirmwareInfo cloudFirmwareInfo) {
        // The slot comes from the info's own firmware key, not from the type that was requested.
        mFirmwareDownloadManagerStatus.setBASFirmwareInfo(cloudFirmwareInfo, convertFirmwareKeyToIndex(cloudFirmwareInfo.getFirmwareKey()));
    }

    public void setFirmwareStatusWithInfo(BASFirmwareInfoItem cloudFirmwareInfo) {
        // Converts a list item into the single-info form so it can fill a status slot the same way
        // the cloud info response does.
        BASFirmwareInfo oneCloudFirmwareInfo = BASFirmwareInfoItem.convertBASFirmwareInfoItemToBASFirmwareInfo(cloudFirmwareInfo);
        setFirmwareStatusWithInfo(oneCloudFirmwareInfo);
    }

    /**
     * The switch's default keeps the initial value, so every key, including an unknown one, maps
     * to FW000013_INDEX.
     */
    private int convertFirmwareKeyToIndex(String firmwareKey) {
        int retval = FirmwareDownloadManagerStatus.FW000013_INDEX;

        switch (firmwareKey) {
            case "FW000013":
                retval = FirmwareDownloadManagerStatus.FW000013_INDEX;
                break;
            default:
                break;
        }

        return retval;
    }

    /**
     * Any index other than FW000013_INDEX returns an empty key.
     */
    private String convertFirmwareIndexToKey(int index) {
        String retval = "";

        switch (index) {
            case FirmwareDownloadManagerStatus.FW000013_INDEX:
                retval = "FW000013";
                break;
            default:
                break;
        }

        return retval;
    }

    private void emitStatusToObservers() {
        // With no emitter set, the status is only stored on the status object.
        if (mEmitter != null)
            mEmitter.onNext(mFirmwareDownloadManagerStatus);
    }


    /**
     * Clearing both strings first keeps repeated calls from appending the same notes and version
     * twice. Call this before getReleaseNotes or buildFirmwareUpdateMessage.
     */
    public boolean isFirmwareUpdateAvailable() {
        mReleaseNotes = "";
        mUpdateAlertString = "";

        return doAnyDevicesOfFirmwareTypeNeedUpdate("FW000013");
    }

    /**
     * Builds the release notes and update alert string for the given firmware type, and reports
     * whether any discovered device of that type, with a known version, is not up to date.
     */
    private boolean doAnyDevicesOfFirmwareTypeNeedUpdate(String fwName) {
        boolean areAnyDevicesOfFwTypeNeedingUpdate = false;

        BASFirmwareInfo fwInfo = mFirmwareDownloadManagerStatus.getBASFirmwareInfo(convertFirmwareKeyToIndex(fwName));
        // A missing entry means no update, and the notes and alert string stay empty.
        if (fwInfo == null) {
            areAnyDevicesOfFwTypeNeedingUpdate = false;
        } else {
            // Devices whose version is not known are skipped. The loop does not stop early, but
            // the result is just whether any match was found.
            for (BleDeviceData bleDeviceData : deviceManager.getBleDeviceDataList()) {
                if (bleDeviceData.getDeviceType().equals(fwName) && bleDeviceData.hasFirmwareVersion()
                        && !isFirmwareUpToDate(bleDeviceData)) {
                    areAnyDevicesOfFwTypeNeedingUpdate = true;
                }
            }
            String fwVersion = fwInfo.getVersion();
            // This runs whatever the loop found, so the notes and alert string are filled whenever
            // the entry exists.
            buildReleaseNotesAndUpdateAlertString(fwName, fwVersion);
        }
        return areAnyDevicesOfFwTypeNeedingUpdate;
    }

    /**
     * Versions are comma-joined across calls; for example, "3.1" and then "3.2" give "3.1, 3.2".
     */
    private void buildReleaseNotesAndUpdateAlertString(String fwName, String fwVersion) {
        mReleaseNotes += getReleaseNotesForFwType(convertFirmwareKeyToIndex(fwName));

        if (mUpdateAlertString.isEmpty()) {
            mUpdateAlertString += fwVersion;
        } else {
            mUpdateAlertString += ", " + fwVersion;
        }
    }

    /**
     * The parameter is a slot index, not a key.
     */
    private String getReleaseNotesForFwType(int fwType) {
        return mFirmwareDownloadManagerStatus.getBASFirmwareInfo(fwType).getReleaseNotes();
    }

    public String getReleaseNotes() {
        return mReleaseNotes;
    }

    /**
     * Returns "" until isFirmwareUpdateAvailable has filled the alert string; otherwise it formats
     * the update_available_paragraph resource with that string.
     */
    public String buildFirmwareUpdateMessage() {
        String message = "";
        if (!mUpdateAlertString.isEmpty()) {
            message = mContext.getString(R.string.update_available_paragraph, mUpdateAlertString);
        }
        return message;
    }

    /**
     * Returns true whenever mIsCloudFwDownloadPossible is false; otherwise it needs a non-empty
     * version in every slot.
     */
    public boolean areAllCloudFirmwareVersionsReported() {
        boolean allReported = true;
        if (mIsCloudFwDownloadPossible) {
            for (int i = 0; i < FirmwareDownloadManagerStatus.FW_TYPE_COUNT; i++) {
                if (isCloudFirmwareVersionEmptyOrNull(i)) {
                    allReported = false;
                    break;
                }
            }
        }
        return allReported;
    }

    private boolean isCloudFirmwareVersionEmptyOrNull(int i) {
        // Checks are ordered so each null test guards the calls after it.
        return (mFirmwareDownloadManagerStatus == null
                || mFirmwareDownloadManagerStatus.getBASFirmwareInfo(i) == null
                || mFirmwareDownloadManagerStatus.getBASFirmwareInfo(i).getVersion() == null
                || mFirmwareDownloadManagerStatus.getBASFirmwareInfo(i).getVersion().isEmpty());
    }

    @NonNull
    private String buildFirmwareTypeFilename(String fwType) {
        return fwType + ".B64";
    }

    /**
     * Set to true by token success and to false by token failure.
     */
    boolean mIsInternetAvailable = false;

    /**
     * Forwards a firmware updater's code and message into this manager's status stream, so
     * observers follow both through the one emitter.
     */
    public Consumer<FirmwareUpdaterStatus> updaterStatusConsumer = new Consumer<FirmwareUpdaterStatus>() {
        @Override
        public void accept(FirmwareUpdaterStatus values) {
            if (mLoggingOn)
                Log.e(TAG, "got it!  FirmwareUpdaterStatus <code> message = <" + values.getStatusCode() + "> " + values.getStatusMessage());
            updateStatusAndEmitToObservers(values.getStatusMessage(), values.getStatusCode());
        }
    };

    /**
     * Disposes only the per-device status subscriptions kept in mDeviceConsumerMap.
     */
    public void cleanup() {
        if (mLoggingOn) Log.e(TAG, "cleanup()");
        //fw manager should no longer be listening for status updates
        for (Disposable disposable : mDeviceConsumerMap.values()) {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    public boolean isFirmwareUpToDate(BleDeviceData bleDeviceData) {
        boolean firmwareUpToDate = false;
        String storedFirmwareVersion = sharedPreferences.getString(bleDeviceData.getDeviceType() + FW_VERSION_KEY, "0");
        // A cached value of "0", meaning nothing is stored, counts as up to date. Otherwise the
        // result comes from Utils.compareFirmwareVersions, with the device version first and the
        // cached version second.
        if (storedFirmwareVersion.equalsIgnoreCase("0") || Utils.compareFirmwareVersions(bleDeviceData.getSwVersion(), storedFirmwareVersion)){
            firmwareUpToDate = true;
        }
        return firmwareUpToDate;
    }
}
