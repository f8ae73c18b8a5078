package com.cymelix.tb.sangihe.app.models;

/**
 * Body of PUT change-password. No screen in the app sends it yet, so it has no fields.
 */
public class PasswordRequest {
}
