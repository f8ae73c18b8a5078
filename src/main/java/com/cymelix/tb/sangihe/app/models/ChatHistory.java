package com.cymelix.tb.sangihe.app.models;

/**
 * One entry of GET chatbot/history/{sessionId}. No screen in the app reads it yet, so it has no fields.
 */
public class ChatHistory {
}
