/* Stand-in in stubs/: the CloudDPC app com.google.android.apps.work.clouddpc.arc; answers the launcher's provisioning, graduation and update requests with the broadcasts the launcher's receivers take. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.chromium.arc.util.ProvisioningUtils;

/**
 * CloudDPC, the device policy controller of managed accounts. A provisioning request signs the
 * managed account in through the helper app with the request's auth token and makes CloudDPC the
 * device owner; a graduation request gives the device ownership up; an update request is kept.
 */
public final class CloudDpcApp {
    public static final String PACKAGE = "com.google.android.apps.work.clouddpc.arc";
    private static final String PREFIX = "com.google.android.apps.work.clouddpc.";
    public static final String ACTION_REQUEST_PROVISIONING = PREFIX + "ACTION_REQUEST_PROVISIONING";
    public static final String ACTION_UPDATE_PROVISIONING = PREFIX + "ACTION_UPDATE_PROVISIONING";
    public static final String ACTION_REQUEST_GRADUATION = PREFIX + "ACTION_REQUEST_GRADUATION";
    /** The permission the launcher's provisioning-finished receiver asks of its sender. */
    private static final String PERMISSION_MANAGED_SIGN_IN =
            "org.chromium.arc.initializer.MANAGED_SIGN_IN";
    private static final int RESULT_SUCCESS = 100;
    private static final int RESULT_FAILURE = 101;

    private final Context mContext;
    private final GmsHelperApp mGms;
    private final List<Intent> mRequests = new ArrayList<>();
    private int mFailureReason = -1;

    CloudDpcApp(Context context, GmsHelperApp gms) {
        mContext = context;
        mGms = gms;
        IntentFilter filter = new IntentFilter(ACTION_REQUEST_PROVISIONING);
        filter.addAction(ACTION_UPDATE_PROVISIONING);
        filter.addAction(ACTION_REQUEST_GRADUATION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (PACKAGE.equals(intent.getPackage())) {
                    handle(intent);
                }
            }
        }, filter);
    }

    /** Provisioning and graduation fail with {@code reason} (a CloudDPC failure reason). */
    public void setFailureReason(int reason) {
        mFailureReason = reason;
    }

    /** Every request received, in order. */
    public synchronized List<Intent> requests() {
        return new ArrayList<>(mRequests);
    }

    private void handle(Intent intent) {
        synchronized (this) {
            mRequests.add(intent);
        }
        DevicePolicyManager dpm = mContext.getSystemService(DevicePolicyManager.class);
        switch (intent.getAction()) {
            case ACTION_REQUEST_PROVISIONING: {
                boolean demo = "arc_offline_demo_mode".equals(
                        intent.getStringExtra(PREFIX + "EXTRA_PROVISION_MODE"));
                boolean ok = mFailureReason < 0 && (demo
                        || "Ok".equals(mGms.signIn(intent.getStringExtra(PREFIX + "EXTRA_AUTH_TOKEN"))));
                if (ok) {
                    shadowOf(dpm).setDeviceOwner(ProvisioningUtils.CLOUDDPC_COMPONENT_NAME);
                }
                mContext.sendBroadcast(new Intent(PREFIX + "ACTION_PROVISIONING_FINISHED")
                        .putExtra(PREFIX + "PROVISION_RESULT", ok ? RESULT_SUCCESS : RESULT_FAILURE)
                        .putExtra(PREFIX + "PROVISION_FAILURE_REASON", Math.max(mFailureReason, 0)),
                        PERMISSION_MANAGED_SIGN_IN);
                break;
            }
            case ACTION_REQUEST_GRADUATION: {
                boolean ok = mFailureReason < 0;
                if (ok) {
                    shadowOf(dpm).setDeviceOwner(null);
                }
                mContext.sendBroadcast(new Intent(PREFIX + "ACTION_GRADUATION_FINISHED")
                        .putExtra(PREFIX + "EXTRA_GRADUATION_RESULT",
                                ok ? RESULT_SUCCESS : RESULT_FAILURE));
                break;
            }
            default:
                break;
        }
    }
}
