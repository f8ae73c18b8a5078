package com.cymelix.tb.sangihe.app.models;

/**
 * Reply of POST verify-reset-token. No screen in the app reads it yet, so it has no fields.
 */
public class VerifyTokenResponse {
}
