/*
 * Builds one FirmwareService per instance, and each request carries a Bearer header made from the
 * stored token. Results go to the caller's CloudAsyncResponse through enqueue. Information for one
 * key and lists for a type come back as Gson models. A download comes back as a raw body, which
 * downloadFromUrl writes to a private app file before passing the response on. A token has to be
 * stored before any of these calls, because getAuthorization reads it while the call is built.
 */
package com.garvefen.iwoc.http.cloud;

import android.content.Context;

import com.garvefen.iwoc.http.HttpTask;
import com.garvefen.iwoc.http.cloud.models.BASFirmwareInfo;
import com.garvefen.iwoc.http.cloud.models.BASFirmwareInfoList;
import com.garvefen.iwoc.http.cloud.models.CloudMessage;
import com.squareup.okhttp.ResponseBody;

import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.Url;

/**
 * Firmware information, lists and files from the cloud, each asked for with the firmware download
 * token that BASAuth got.
 */
public class BASFirmware extends HttpTask {

    interface FirmwareService {
        @GET("firmware/{key}")
        Call<BASFirmwareInfo> getFirmwareInfo(@Path("key") String firmwareKey, @Header("Authorization") String authorization);

        @GET("firmware")
        Call<BASFirmwareInfoList> getFirmwareList(@Query("type") String firmwareType, @Header("Authorization") String authorization);

        @GET
        Call<ResponseBody> download(@Url String url, @Header("Authorization") String authorization);
    }

    /**
     * Created once in the constructor and shared by all three calls.
     */
    private final FirmwareService mService;

    public BASFirmware() {
        mRetrofit = new Retrofit.Builder().baseUrl(baseURL).addConverterFactory(GsonConverterFactory.create()).build();
        mService = mRetrofit.create(FirmwareService.class);
    }

    private String getAuthorization() {
        // The token is read when each call is built, so every request carries whatever token is
        // current at that moment; token "abc" gives "Bearer abc".
        return "Bearer " + firmwareDownloadToken.getAccessToken();
    }

    public void getFirmwareDownloadUrlFromToken(String firmwareKey, CloudAsyncResponse delegate) {
        enqueue(mService.getFirmwareInfo(firmwareKey, getAuthorization()), delegate);
    }

    public void getFirmwareList(String firmwareType, CloudAsyncResponse delegate) {
        enqueue(mService.getFirmwareList(firmwareType, getAuthorization()), delegate);
    }

    /**
     * Saves the file in the app's files under the given name, where the firmware updater opens it,
     * before the delegate hears of the response.
     */
    public void downloadFromUrl(String url, final String filename, final Context context, final CloudAsyncResponse delegate) {
        // The caller's delegate is wrapped so that the file is written before the caller hears of
        // success; errors pass straight through.
        enqueue(mService.download(url, getAuthorization()), new CloudAsyncResponse() {
            @Override
            public void onCloudResponse(Response response) {
                // MODE_PRIVATE replaces any earlier file of that name, and try-with-resources
                // closes the stream on both the success and failure paths.
                try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    // bytes() reads the whole body into memory before the single write.
                    file.write(((ResponseBody) response.body()).bytes());
                } catch (IOException e) {
                    // A write failure goes through handleErrorResponse with a body built from the
                    // exception. The return keeps onCloudResponse from also being called.
                    handleErrorResponse(buildResponseBodyOnFailure(e), delegate);
                    return;
                }
                delegate.onCloudResponse(response);
            }

            @Override
            public void onCloudError(CloudMessage error) {
                delegate.onCloudError(error);
            }
        });
    }
}
