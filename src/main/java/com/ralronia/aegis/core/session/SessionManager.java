package com.ralronia.aegis.core.session;

import java.util.UUID;

/**
 * Holds the SDK session id: one id for the life of the process.
 */
public class SessionManager {
    /**
     * Made when the class loads, so the id is fixed for the process and new in each process.
     */
    private static final SessionManager INSTANCE = new SessionManager();
    private final String sessionId = UUID.randomUUID().toString();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public String getSessionId() {
        return sessionId;
    }
}
