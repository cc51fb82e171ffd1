/*
 * Calls the cloud clients against the local cloud server and checks what reaches the delegate.
 * Success delivers a Response. Failure delivers a CloudMessage, built from the error's JSON body
 * or, when no server answers, from a transport error code. The two callbacks share one slot that
 * answer() drains.
 */
package com.garvefen.iwoc.http;

import com.garvefen.iwoc.AppHarness;
import com.garvefen.iwoc.http.cloud.BASAuth;
import com.garvefen.iwoc.http.cloud.BASFirmware;
import com.garvefen.iwoc.http.cloud.models.BASAuthInfo;
import com.garvefen.iwoc.http.cloud.models.CloudMessage;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import retrofit.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class HttpTaskTest extends AppHarness {

    /**
     * Holds whichever callback arrived last; both callbacks write here so answer() can wait on
     * either.
     */
    private final AtomicReference<Object> mAnswer = new AtomicReference<>();

    private final HttpTask.CloudAsyncResponse mDelegate = new HttpTask.CloudAsyncResponse() {
        @Override
        public void onCloudResponse(Response response) {
            mAnswer.set(response);
        }

        @Override
        public void onCloudError(CloudMessage error) {
            mAnswer.set(error);
        }
    };

    /**
     * Waits up to 60 seconds for a callback and then empties the slot, so the next request in the
     * same test starts clean. On timeout it gives null and the caller's cast or assertion fails.
     */
    private Object answer() {
        phone.waitFor(60_000, () -> mAnswer.get() != null);
        return mAnswer.getAndSet(null);
    }

    @Test
    public void errorBodyBecomesTheCloudMessage() {
        // Getting a token first lets the next request pass the server's token check and reach the
        // 404 for an unknown key.
        new BASAuth().getFirmwareDownloadToken(new BASAuthInfo(), mDelegate);
        assertNotNull(((Response) answer()).body());

        new BASFirmware().getFirmwareDownloadUrlFromToken("FW999999", mDelegate);
        CloudMessage unknown = (CloudMessage) answer();
        // code holds the status as text and statusCode as a number, both taken from the server's
        // error body.
        assertEquals("404", unknown.getCode());
        assertEquals(Integer.valueOf(404), unknown.getStatusCode());
        assertEquals("No such firmware: /firmware/FW999999", unknown.getMessage());
    }

    @Test
    public void unreachableCloudGivesATransportErrorCode() {
        // With the server stopped there is no HTTP response at all, so statusCode is expected to
        // stay null.
        cloud.stop();

        new BASAuth().getFirmwareDownloadToken(new BASAuthInfo(), mDelegate);
        CloudMessage error = (CloudMessage) answer();

        assertEquals(Integer.toString(HttpTask.SOCKET_TIMEOUT_ERROR_CODE), error.getCode());
        assertNotNull(error.getMessage());
        assertNull(error.getStatusCode());
    }
}
