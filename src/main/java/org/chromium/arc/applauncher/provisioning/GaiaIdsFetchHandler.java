/*
 * Asks the GMS Core package for the Gaia ids of the device's Google accounts and exposes the
 * answer as a CompletionStage. fetchGaiaIds() sends a foreground-service intent that carries the
 * account names and a Messenger for the reply. The future resolves on whichever comes first, the
 * reply or a timeout message. A reply is parsed into ArcAccountInfo entries; a timeout or a failed
 * service start yields an empty, unsuccessful result.
 */
package org.chromium.arc.applauncher.provisioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.chromium.arc.applauncher.util.SingleMessageHandler;
import org.chromium.arc.bridge.GoogleAccountInfo;
import org.chromium.arc.mojom.ArcAccountInfo;
import org.chromium.arc.util.ProvisioningUtils;

/** Fetches Gaia ids from gms. */
public class GaiaIdsFetchHandler {
    private static final String TAG = "ArcGaiaIdsFetchHandler";
    private static final int MSG_FETCH_GAIA_IDS = 8;
    private static final int MSG_FETCH_GAIA_IDS_TIMEOUT = 9;
    /**
     * Upper bound in milliseconds, 30 seconds, for GMS Core to reply before the timeout message
     * resolves the future.
     */
    private static final long TIMEOUT_GAIA_IDS = 30000L; // ms
    private static final String ACTION_FETCH_GAIA_IDS_GMSCORE =
            "org.chromium.arc.gms.action.GET_GAIA_IDS";
    private static final String PACKAGE_NAME_GMS_CORE = "org.chromium.arc.gms";
    private static final String EXTRA_ACCOUNT_NAMES = "account_names";
    private static final String EXTRA_MESSENGER = "messenger";
    private static final String EXTRA_GOOGLE_ACCOUNT_INFO = "google_account_info";

    private Context mContext;

    public GaiaIdsFetchHandler(Context context) {
        this.mContext = context;
    }

    /** Fetches Gaia ids from gms. */
    public CompletionStage<GaiaIdsFetchResult> fetchGaiaIds() {
        // SingleMessageHandler ensures that only 1 message is handled by 1 messenger.
        SingleMessageHandler handler = new SingleMessageHandler(
                "ArcGAIAIdsFetchHandler", MSG_FETCH_GAIA_IDS, MSG_FETCH_GAIA_IDS_TIMEOUT);
        CompletionStage<GaiaIdsFetchResult> resultFuture =
                handler.messageFuture().thenApply(message -> {
                    // A reply cancels the pending timeout message; a timeout, or any other message
                    // code, resolves to an empty array flagged as unsuccessful.
                    switch (message.what) {
                        case MSG_FETCH_GAIA_IDS:
                            handler.removeMessages(MSG_FETCH_GAIA_IDS_TIMEOUT);
                            return handleGaiaIdsFetch(message);

                        case MSG_FETCH_GAIA_IDS_TIMEOUT:
                            Log.e(TAG, "Gaia ids fetch timed out.");
                            // fall through.

                        default:
                            return new GaiaIdsFetchResult(new ArcAccountInfo[0], false /*success*/);
                    }
                });

        Intent intent = new Intent(ACTION_FETCH_GAIA_IDS_GMSCORE);
        intent.setPackage(PACKAGE_NAME_GMS_CORE);
        final List<String> googleAccountNames =
                ProvisioningUtils.getGoogleAccountNames(mContext);
        // The names are copied into an ArrayList because putStringArrayListExtra() takes that
        // type.
        intent.putStringArrayListExtra(EXTRA_ACCOUNT_NAMES,
                new ArrayList<String>(googleAccountNames));
        intent.putExtra(EXTRA_MESSENGER, new Messenger(handler));
        // When startForegroundService() returns null, the timeout message is posted right away, so
        // the future fails at once instead of after 30 seconds.
        if (mContext.startForegroundService(intent) == null) {
            Log.e(TAG, "Failed to start " + PACKAGE_NAME_GMS_CORE + ".");
            handler.sendMessage(Message.obtain(handler, MSG_FETCH_GAIA_IDS_TIMEOUT));
            return resultFuture;
        }
        handler.sendMessageDelayed(Message.obtain(handler, MSG_FETCH_GAIA_IDS_TIMEOUT),
                TIMEOUT_GAIA_IDS);

        return resultFuture;
    }

    private GaiaIdsFetchResult handleGaiaIdsFetch(Message message) {
        Bundle data = message.getData();
        // The Bundle needs this class loader to unparcel the GoogleAccountInfo objects it carries.
        data.setClassLoader(GaiaIdsFetchHandler.class.getClassLoader());
        ArrayList<GoogleAccountInfo> googleAccountInfos =
                data.getParcelableArrayList(EXTRA_GOOGLE_ACCOUNT_INFO);
        int size = 0;
        // A reply without the list still counts as a success, with an empty account array.
        if (googleAccountInfos != null) {
            size = googleAccountInfos.size();
        }
        ArcAccountInfo[] accountInfoArray = new ArcAccountInfo[size];
        // Copies only email and Gaia id into each entry; for example, two parcelled accounts give
        // an array of length 2.
        for (int i = 0; i < size; i++) {
            accountInfoArray[i] = new ArcAccountInfo();
            accountInfoArray[i].email = googleAccountInfos.get(i).getEmail();
            accountInfoArray[i].gaiaId = googleAccountInfos.get(i).getGaiaId();
        }
        return new GaiaIdsFetchResult(accountInfoArray, true /*success*/);
    }
}
