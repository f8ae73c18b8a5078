package com.cymelix.tb.sangihe.app.models;

/**
 * Reply of POST register, verify-otp and resend-otp. No screen in the app reads it yet, so it has no fields.
 */
public class RegisterResponse {
}
