package com.garvefen.iwoc.http.cloud.models;

/**
 * Gson model sent as the body of a token request. A firmware download token needs no user
 * credentials, so it carries no fields.
 */
public class BASAuthInfo {
}
