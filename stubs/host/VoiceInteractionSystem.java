/* Stand-in in stubs/: the system's voice interaction manager ("voiceinteraction"); binds the service the settings name, relays Chrome's assistant request as its start command, runs the session service's sessions and hands them the assist data. */
package host;

import android.app.Application;
import android.app.Service;
import android.app.assist.AssistContent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.provider.Settings;
import android.service.voice.IVoiceInteractionService;
import android.service.voice.IVoiceInteractionSession;
import android.service.voice.IVoiceInteractionSessionService;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionServiceInfo;
import android.service.voice.VoiceInteractionSession;

import com.android.internal.app.IVoiceInteractionManagerService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * {@link #requestAssist} plays the whole round: the service named by the secure setting
 * "voice_interaction_service" is checked as the framework checks it ({@link
 * VoiceInteractionServiceInfo}: permission and meta-data), bound and made ready, then started.
 * Its showSession reaches this system service, which creates the session service named in the
 * meta-data, has it make a session, shows the session and, with SHOW_WITH_ASSIST, hands it the
 * assist data of the app in front. A session's finish destroys it.
 */
public final class VoiceInteractionSystem {
    /** What happened, in order: "show FLAGS", "session", "assist PACKAGE", "finish". */
    public final List<String> events = new ArrayList<>();

    private final Application mApp;
    private ServiceController<? extends Service> mInteractor;
    private ComponentName mSessionService;
    private IVoiceInteractionSession mSession;
    private final Binder mBinder = new Binder();
    private int mStartId;
    private String mForegroundPackage;

    private VoiceInteractionSystem() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Creates the system service and registers it with the service manager. */
    public static VoiceInteractionSystem register() {
        VoiceInteractionSystem system = new VoiceInteractionSystem();
        ShadowServiceManager.addBinderService("voiceinteraction",
                IVoiceInteractionManagerService.class, system.managerService());
        return system;
    }

    /** Chrome's assistant request while {@code foregroundPackage} is in front. */
    @SuppressWarnings("unchecked")
    public void requestAssist(String foregroundPackage) throws Exception {
        mForegroundPackage = foregroundPackage;
        if (mInteractor == null) {
            ComponentName component = ComponentName.unflattenFromString(Settings.Secure.getString(
                    mApp.getContentResolver(), "voice_interaction_service"));
            PackageManager pm = mApp.getPackageManager();
            ServiceInfo serviceInfo = pm.getServiceInfo(component, PackageManager.GET_META_DATA);
            VoiceInteractionServiceInfo info = new VoiceInteractionServiceInfo(pm, serviceInfo);
            if (info.getParseError() != null) {
                throw new IllegalStateException(info.getParseError());
            }
            mSessionService = new ComponentName(component.getPackageName(),
                    info.getSessionService());
            Intent bind = new Intent(VoiceInteractionService.SERVICE_INTERFACE)
                    .setComponent(component);
            mInteractor = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(component.getClassName()), bind)
                    .create();
            IVoiceInteractionService.Stub.asInterface(mInteractor.get().onBind(bind)).ready();
        }
        mInteractor.withIntent(new Intent().setComponent(
                new ComponentName(mApp, mInteractor.get().getClass()))).startCommand(0, ++mStartId);
    }

    /** The system's IVoiceInteractionManagerService: the calls a session round makes. */
    private IVoiceInteractionManagerService managerService() {
        return (IVoiceInteractionManagerService) java.lang.reflect.Proxy.newProxyInstance(
                IVoiceInteractionManagerService.class.getClassLoader(),
                new Class<?>[] {IVoiceInteractionManagerService.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "showSession":
                            showSession((Bundle) args[0], (Integer) args[1]);
                            return null;
                        case "deliverNewSession":
                            mSession = (IVoiceInteractionSession) args[1];
                            events.add("session");
                            return true;
                        case "finish":
                            events.add("finish");
                            mSession.destroy();
                            mSession = null;
                            return null;
                        case "asBinder":
                            return mBinder;
                        default:
                            // Calls every activity makes (activity events) and the rest are
                            // taken without effect, as a system with no session shown would.
                            return method.getReturnType() == boolean.class ? false
                                    : method.getReturnType() == int.class ? 0 : null;
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private void showSession(Bundle args, int flags) throws Exception {
        events.add("show " + flags);
        Intent bind = new Intent(
                "android.service.voice.VoiceInteractionSessionService").setComponent(
                mSessionService);
        ServiceController<? extends Service> sessionService = Robolectric.buildService(
                (Class<? extends Service>) Class.forName(mSessionService.getClassName()), bind)
                .create();
        IVoiceInteractionSessionService.Stub.asInterface(sessionService.get().onBind(bind))
                .newSession(new Binder(), args, flags);
        mApp.getMainExecutor().execute(() -> {
            try {
                mSession.show(args, flags, null);
                if ((flags & VoiceInteractionSession.SHOW_WITH_ASSIST) != 0) {
                    Bundle data = new Bundle();
                    data.putString(Intent.EXTRA_ASSIST_PACKAGE, mForegroundPackage);
                    events.add("assist " + mForegroundPackage);
                    mSession.handleAssist(0, new Binder(), data, null, new AssistContent(), 0, 1);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
