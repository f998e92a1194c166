/*
 * Trampoline activity that looks up the ARC input method manager service, reads an imeId extra
 * from its intent and asks the service to show that input method's settings. A missing service,
 * intent or imeId makes it finish without calling the service. On every path it finishes without
 * setting a result.
 */
package org.chromium.arc.applauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.server.arc.input_method_manager.IArcInputMethodManagerService;

public class InputMethodSettingsActivity extends Activity {
    private static final String TAG = "InputMethodSettingsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final IBinder serviceBinder =
                ServiceManager.getService("arc_input_method_manager_service");
        if (serviceBinder == null) {
            Log.e(TAG, "Failed to get IMM service");
            finish();
            return;
        }

        // Ignore this activity if Intent is empty.
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        final String imeId =
                intent.getStringExtra("imeId");
        if (imeId == null) {
            Log.e(TAG, "Failed to get imeId extra");
            finish();
            return;
        }

        IArcInputMethodManagerService service =
                IArcInputMethodManagerService.Stub.asInterface(serviceBinder);
        try {
            // A RemoteException is dropped without logging, so a failed call looks the same to the
            // caller as a successful one.
            service.showSettingsActivity(imeId);
        } catch (RemoteException e) {
            // Ignored.
        }
        finish();
    }
}
