/* Stand-in in stubs/: an app that takes part in closing its own task; it binds the launcher's TaskCloserService, registers a close handler for its task, counts the close requests and answers them as it is told. */
package host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.arc.applauncher.ITaskCloserCallback;
import org.chromium.arc.applauncher.ITaskCloserService;
import org.chromium.arc.applauncher.app.service.TaskCloserService;

/**
 * The app's close handler for one task. {@link #closeRequests} counts the onCloseRequest calls;
 * the other methods are the app's answers through ITaskCloserService.
 */
public final class ClosingApp extends ITaskCloserCallback.Stub {
    public final int taskId;
    public final AtomicInteger closeRequests = new AtomicInteger();

    private final ITaskCloserService mService;

    private ClosingApp(ITaskCloserService service, int taskId) {
        mService = service;
        this.taskId = taskId;
    }

    /**
     * Binds TaskCloserService and registers a close handler for {@code taskId}. The system
     * creates the service for the bind when it does not run yet; Device creates this app's
     * services from a start, so the system's part starts it first.
     */
    public static ClosingApp register(Device device, int taskId) throws RemoteException {
        final ComponentName component = new ComponentName(device.app, TaskCloserService.class);
        if (device.service(TaskCloserService.class) == null) {
            device.app.startService(new Intent().setComponent(component));
            device.pump();
        }
        final AtomicReference<IBinder> binder = new AtomicReference<>();
        device.app.bindService(new Intent().setComponent(component), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        device.runUntil(() -> binder.get() != null, 5_000);
        final ClosingApp app =
                new ClosingApp(ITaskCloserService.Stub.asInterface(binder.get()), taskId);
        app.mService.setHandler(taskId, app);
        return app;
    }

    @Override
    public void onCloseRequest() {
        closeRequests.incrementAndGet();
    }

    public void notifyCloseInProgress() throws RemoteException {
        mService.notifyCloseInProgress(taskId);
    }

    public void cancelClose() throws RemoteException {
        mService.cancelClose(taskId);
    }

    public void finishClose() throws RemoteException {
        mService.finishClose(taskId);
    }
}
