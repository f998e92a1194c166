/*
 * Voice interaction service that, on every start command, asks the system to show a session with
 * assist. The session service supplies a session that finishes itself.
 */
package org.chromium.arc.applauncher.input.service;

import android.content.Intent;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;

/**
 * Implementation of {@link VoiceInteractionService}, which shows a voice interaction
 * session each time the service is started.
 */
public class ArcVoiceInteractionService extends VoiceInteractionService {
    /**
     * Null args means the session service's onNewSession gets no extra arguments; each start shows
     * one session.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start VoiceInteractionSession of ArcVoiceInteractionSession.
        showSession(null, VoiceInteractionSession.SHOW_WITH_ASSIST);
        // Do not restart the service if it gets killed.
        return START_NOT_STICKY;
    }
}
