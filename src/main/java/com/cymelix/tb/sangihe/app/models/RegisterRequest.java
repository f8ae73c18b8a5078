package com.cymelix.tb.sangihe.app.models;

/**
 * Body of POST register. No screen in the app sends it yet, so it has no fields.
 */
public class RegisterRequest {
}
