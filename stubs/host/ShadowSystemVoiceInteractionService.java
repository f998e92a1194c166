/* Stand-in in stubs/: the voice interaction service's link to the system; lets the framework's own showSession reach the system's "voiceinteraction" service, where Robolectric's shadow only records the call. */
package host;

import android.service.voice.VoiceInteractionService;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Registered in robolectric.properties in place of Robolectric's shadow of
 * {@link VoiceInteractionService}: no method is replaced, so showSession goes to the system
 * service that onReady looked up ({@link VoiceInteractionSystem}).
 */
@Implements(VoiceInteractionService.class)
public class ShadowSystemVoiceInteractionService extends ShadowService {
}
