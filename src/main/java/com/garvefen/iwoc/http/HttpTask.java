package com.garvefen.iwoc.http;

import android.support.annotation.NonNull;
import android.util.Log;

import com.garvefen.iwoc.http.cloud.models.BASAccessToken;
import com.garvefen.iwoc.http.cloud.models.BASAuthInfo;
import com.garvefen.iwoc.http.cloud.models.CloudMessage;
import com.garvefen.iwoc.utils.Utils;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.SocketTimeoutException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Converter;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Base class for HTTP tasks against the cloud server.
 * The implementation of all HTTP communication is via Retrofit
 */
public abstract class HttpTask {
    private static final String TAG = HttpTask.class.getSimpleName();
    private boolean mLoggingOn = true;

    /**
     * 700 to 702 lie outside the HTTP status range. They are set only by
     * buildResponseBodyOnFailure, for transport failures.
     */
    public final static int NO_CONTENT_RESPONSE = 204; //NO CONTENT response from server
    public static final int SOCKET_TIMEOUT_ERROR_CODE = 700;
    public static final int SOCKET_BROKEN_PIPE_ERROR_CODE = 701;
    public static final int UNKNOWN_HOST_ERROR_CODE = 702;
    public static final String USER_ALREADY_EXISTS = "7001";

    public interface CloudAsyncResponse {
        void onCloudResponse(Response response);
        void onCloudError(CloudMessage error);
    }

    protected Retrofit mRetrofit;
    // The setting iwoc.cloud.url points the app at another server, such as a stand-in on this machine.
    protected String baseURL = System.getProperty("iwoc.cloud.url", "https://api.fancloud.example");
    /**
     * These tokens are static and shared by every task instance.
     */
    protected static BASAccessToken firmwareDownloadToken = new BASAccessToken();
    protected static BASAccessToken userAccessToken = new BASAccessToken();
    protected static BASAccessToken createUserToken = new BASAccessToken();
    protected static BASAccessToken passwordResetToken = new BASAccessToken();
    protected static String userConfirmationResetToken = "";
    protected static BASAuthInfo authInfo = new BASAuthInfo();
    public String getBaseURL() {
        return baseURL;
    }
    public BASAuthInfo getAuthInfo() {
        return authInfo;
    }

    public static BASAccessToken getFirmwareDownloadToken() {
        return firmwareDownloadToken;
    }

    public static BASAccessToken getUserAccessToken() { return userAccessToken; }
    public static void setUserAccessToken(String accessToken) {
        //only the access token is replaced; the other token fields are kept
        userAccessToken.setAccessToken(accessToken);
    }

    public static BASAccessToken getCreateUserToken() { return createUserToken; }
    public static BASAccessToken getPasswordResetToken() {
        return passwordResetToken;
    }

    public static String getUserConfirmationResetToken() {
        return userConfirmationResetToken;
    }

    public static void setUserConfirmationResetToken(String token) {
        userConfirmationResetToken = token;
    }

    //Async response interface
    protected CloudAsyncResponse mDelegate = null;

    protected HttpTask() {}

    //Default is good response when a response body is present
    //Derived classes can override
    protected boolean goodResponse(Response<?> response) {
        boolean good = true;
        //just look for the body in base implementation
        if (response.body() == null) {
            good = false;
        }
        return good;
    }

    /**
     * Sends the request; its answer reaches the delegate on the main thread, through goodResponse,
     * handleGoodResponse and handleErrorResponse, and a failure to get one as an error response.
     */
    protected <T> void enqueue(Call<T> call, final HttpTask.CloudAsyncResponse delegate) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Response<T> response, Retrofit retrofit) {
                if (goodResponse(response)) {
                    handleGoodResponse(response, delegate);
                } else {
                    handleErrorResponse(response, delegate);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                handleErrorResponse(buildResponseBodyOnFailure(t), delegate);
            }
        });
    }

    protected void handleGoodResponse(Response<?> response, HttpTask.CloudAsyncResponse delegate) {
        delegate.onCloudResponse(response);
    }

    protected void handleErrorResponse(Response<?> response, HttpTask.CloudAsyncResponse delegate) {
        //Convert the error body into a cloud message
        CloudMessage message = getCloudMessageFromResponse(response);
        delegate.onCloudError(message);
    }

    private CloudMessage getCloudMessageFromResponse(Response<?> response) {
        CloudMessage message = new CloudMessage();
        // Uses mRetrofit, so a subclass must have set it before any error response is handled.
        Converter converter = mRetrofit.responseConverter(CloudMessage.class, new Annotation[0]);
        try {
            message = (CloudMessage) (converter.convert(response.errorBody()));
        } catch (IOException e) {
            message.setMessage("IOException processing error response.");
        } catch (JsonSyntaxException e) {
            // Body is not valid JSON: the text says so and the code is the HTTP status.
            updateCloudMessage(message, "JsonSyntaxException processing error response.", getCloudErrorCode(response));
        } finally {
            // Makes sure there is a message object for the defaults below.
            if (message == null){
                message = new CloudMessage();
            }
            // Runs on every path, including the IOException path where only the text was set. A
            // missing code becomes the HTTP status, for example 404 gives "404".
            getErrorCode(response, message);
        }
        return message;
    }

    private void getErrorCode (Response response, CloudMessage message) {
        //fill in a default message and the HTTP status code where they are missing
        int code = response.raw().code();
        if (message.getMessage() == null) {
            message.setMessage("Unknown error.");
        }
        if (message.getCode() == null) {
            message.setCode(Utils.convertIntToString(code));
        }
    }

    private void updateCloudMessage(CloudMessage message, String messageText, String errorCode) {
        message.setMessage(messageText);
        message.setCode(errorCode);
    }

    /**
     * Returns the HTTP status code of the response as a string.
     */
    private String getCloudErrorCode(Response response) {
        return Integer.toString(response.raw().code());
    }

    @NonNull
    protected Response<ResponseBody> buildResponseBodyOnFailure(Throwable t) {
        Log.d(TAG, "buildResponseBodyOnFailure>>" + t.toString() + ", " + t.getLocalizedMessage());
        String errMsg = t.getLocalizedMessage();
        int errorCode = SOCKET_TIMEOUT_ERROR_CODE;
        if (errMsg == null || t instanceof SocketTimeoutException) {
            errMsg = "Socket Timeout";
            errorCode = SOCKET_TIMEOUT_ERROR_CODE;  // custom error code, for socket timeout
        }
        if (errMsg.contains("Broken pipe")) {
            errorCode = SOCKET_BROKEN_PIPE_ERROR_CODE;  // custom error code, for Broken Pipe
        } if (errMsg.contains("Unknown host")) {
            errorCode = UNKNOWN_HOST_ERROR_CODE; // custom error code for Unknown Host
        }
        // the message is written as a quoted, escaped JSON string
        return Response.error(errorCode, ResponseBody.create(
                MediaType.parse("application/json"),
                "{\"message\": " + new JsonPrimitive(errMsg).toString() + "}"));
    }

}
