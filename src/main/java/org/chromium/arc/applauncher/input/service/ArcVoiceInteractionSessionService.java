/*
 * Session service that answers every new-session request with a fresh UI-less session. The args
 * bundle is ignored, so every show request behaves the same.
 */
package org.chromium.arc.applauncher.input.service;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import org.chromium.arc.applauncher.input.ArcVoiceInteractionSession;

/**
 * Implementation of {@link VoiceInteractionSessionService}, which creates {@link ArcVoiceInteractionSession} on each
 * new session created during VoiceInteractionService's showSession method call.
 */
public class ArcVoiceInteractionSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        // A new instance is built on each call; none is cached.
        return new ArcVoiceInteractionSession(this);
    }
}
