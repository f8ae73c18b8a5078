package com.cymelix.tb.sangihe.app.models;

/**
 * Reply of POST chatbot/start. No screen in the app reads it yet, so it has no fields.
 */
public class ChatSession {
}
