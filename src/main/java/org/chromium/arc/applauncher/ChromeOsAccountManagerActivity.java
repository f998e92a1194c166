/*
 * Nearly invisible activity that handles add-account, remove-account and update-credentials
 * requests. It queues the request on a single-thread executor, where it binds AppLauncherService
 * for the system user, waits for its binder and calls the matching handler. Remove and update
 * requests need a non-empty account_name extra. A missing intent, a null or unknown action, or a
 * missing name cancels at once. The worker sets the result, unbinds and finishes, and onDestroy
 * shuts the executor down.
 */
package org.chromium.arc.applauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.chromium.arc.applauncher.util.BlockingServiceConnection;

/** An Activity for handling account management requests intended for Chrome OS Account Manager. */
public final class ChromeOsAccountManagerActivity extends Activity {
    private static final String TAG = "ChromeOsAccountManagerActivity";

    /**
     * Created lazily by the first accepted request, so a rejected intent never starts a thread.
     */
    private ExecutorService mExecutorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Keep the window minimal and not touchable.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // A 1x1 window that cannot be touched keeps the activity from covering the screen or
        // catching input while the request runs in the background.
        layoutParams.width = 1;
        layoutParams.height = 1;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        getWindow().setAttributes(layoutParams);

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // shutdown does not interrupt a task already submitted; it lets that task run to
        // completion.
        if (mExecutorService != null) mExecutorService.shutdown();

        super.onDestroy();
    }

    /**
     * Handles an Intent with one of the following actions:
     * HandleAddAccountRequest, HandleRemoveAccountRequest or HandleUpdateCredentialsRequest.
     *
     * <p>The result of this Activity is either RESULT_OK or RESULT_CANCELED. RESULT_OK means that
     * the source Intent was successfully handled.
     */
    private void handleIntent(Intent intent) {
        Log.i(TAG, "New intent received: " + intent);
        if (intent == null) {
            finishWithResult(RESULT_CANCELED);
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            Log.wtf(TAG, "Ignoring Intent with null action");
            finishWithResult(RESULT_CANCELED);
            return;
        }

        if (action.equals("org.chromium.arc.applauncher.HandleAddAccountRequest")) {
            // The request runs on the executor because executeOnAppLauncherServiceBlocking waits
            // for the service connection and must not hold up the main thread.
            getExecutorService()
                    .submit(() -> {
                        executeOnAppLauncherServiceBlocking(
                                AppLauncherService::handleAddAccountRequest);
                    });
        } else if (action.equals(
                           "org.chromium.arc.applauncher.HandleRemoveAccountRequest")) {
            // The name is checked on the main thread, so a bad request is cancelled before any
            // work is queued.
            String accountName = getAccountName(intent);
            if (accountName == null) {
                finishWithResult(RESULT_CANCELED);
                return;
            }
            getExecutorService()
                    .submit(() -> {
                        executeOnAppLauncherServiceBlocking(
                                appLauncherService -> {
                                    appLauncherService.handleRemoveAccountRequest(accountName);
                                });
                    });
        } else if (action.equals(
                           "org.chromium.arc.applauncher.HandleUpdateCredentialsRequest")) {
            String accountName = getAccountName(intent);
            if (accountName == null) {
                finishWithResult(RESULT_CANCELED);
                return;
            }
            getExecutorService()
                    .submit(() -> {
                        executeOnAppLauncherServiceBlocking(
                                appLauncherService -> {
                                    appLauncherService.handleUpdateCredentialsRequest(accountName);
                                });
                    });
        } else {
            Log.e(TAG, "Ignoring Intent with unknown action: " + action);
            finishWithResult(RESULT_CANCELED);
        }
    }

    private void finishWithResult(int result) {
        setResult(result);
        finish();
    }

    private ExecutorService getExecutorService() {
        if (mExecutorService == null) {
            // handleIntent runs only from onCreate, so each instance submits at most one task to
            // this thread.
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        return mExecutorService;
    }

    private String getAccountName(Intent intent) {
        String accountName =
                intent.getStringExtra("account_name");
        // TextUtils.isEmpty treats both null and "" as missing, so either one leads to
        // RESULT_CANCELED.
        if (TextUtils.isEmpty(accountName)) {
            Log.wtf(TAG, "Received empty account name from GMSCore");
            return null;
        }
        return accountName;
    }

    /** Executes the action on AppLauncherService and waits for the result. */
    private void executeOnAppLauncherServiceBlocking(Consumer<AppLauncherService> action) {
        BlockingServiceConnection serviceConnection = new BlockingServiceConnection();
        // BIND_AUTO_CREATE creates the service if it is not running. A false return means no
        // binding exists, so this path finishes without calling unbindService.
        if (!bindServiceAsUser(
                new Intent(this, AppLauncherService.class),
                serviceConnection,
                Context.BIND_AUTO_CREATE,
                UserHandle.SYSTEM)) {
            Log.wtf(TAG, "Failed to bind AppLauncherService.");
            finishWithResult(RESULT_CANCELED);
            return;
        }
        try {
            // getService waits for the binder and may throw InterruptedException. The binder is
            // cast to AppLauncherService.LocalBinder to reach the service object directly.
            AppLauncherService appLauncherService =
                    ((AppLauncherService.LocalBinder) serviceConnection.getService()).getService();
            action.accept(appLauncherService);
            // RESULT_OK only means that the handler method returned.
            setResult(RESULT_OK);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown,
            // so the executor thread still sees it.
            Thread.currentThread().interrupt();
            Log.wtf(TAG, "Failed to wait for AppLauncherService.", e);
            setResult(RESULT_CANCELED);
        } finally {
            // Runs on every path after a successful bind, so the binding is always released and
            // the activity closes.
            unbindService(serviceConnection);
            finish();
        }
    }
}
