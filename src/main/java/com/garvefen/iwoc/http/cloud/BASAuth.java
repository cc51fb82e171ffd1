/*
 * Requests a firmware download token by POSTing a BASAuthInfo body to firmware/token under
 * baseURL, using HttpTask's enqueue. On a good response, the token is stored before the base class
 * passes the response on.
 */
package com.garvefen.iwoc.http.cloud;

import com.garvefen.iwoc.http.HttpTask;
import com.garvefen.iwoc.http.cloud.models.BASAccessToken;
import com.garvefen.iwoc.http.cloud.models.BASAuthInfo;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Gets tokens from the cloud. The firmware download token is kept in HttpTask's static
 * firmwareDownloadToken, where the BASFirmware tasks that follow find it.
 */
public class BASAuth extends HttpTask {

    interface AuthService {
        @POST("firmware/token")
        Call<BASAccessToken> getFirmwareDownloadToken(@Body BASAuthInfo authInfo);
    }

    public BASAuth() {
        // Gson maps the JSON reply onto BASAccessToken.
        mRetrofit = new Retrofit.Builder().baseUrl(baseURL).addConverterFactory(GsonConverterFactory.create()).build();
    }

    public void getFirmwareDownloadToken(BASAuthInfo authInfo, CloudAsyncResponse delegate) {
        enqueue(mRetrofit.create(AuthService.class).getFirmwareDownloadToken(authInfo), delegate);
    }

    @Override
    protected void handleGoodResponse(Response<?> response, CloudAsyncResponse delegate) {
        // The cast holds because only the token call is enqueued here. Storing before super means
        // a delegate that starts a BASFirmware call from its callback already finds the new token.
        firmwareDownloadToken = (BASAccessToken) response.body();
        super.handleGoodResponse(response, delegate);
    }
}
