/*
 * Voice interaction session with no UI that ends as soon as assist data arrives, so showing it
 * only collects assist data and then closes.
 */
package org.chromium.arc.applauncher.input;

import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;

/**
 * Implementation of {@link VoiceInteractionSession} with its UI disabled. The session is
 * finished as soon as the assist data has been handled.
 */
public class ArcVoiceInteractionSession extends VoiceInteractionSession {
    public ArcVoiceInteractionSession(Context context) {
        super(context);
        // With the UI disabled, showing the session draws no window.
        setUiEnabled(false);
    }

    @Override
    public void onHandleAssist(Bundle assistBundle, AssistStructure assistStructure,
            AssistContent assistContent) {
        // The base handling of the assist data runs before finish ends the session.
        super.onHandleAssist(assistBundle, assistStructure, assistContent);

        // Finish the session right away.
        finish();
    }
}
