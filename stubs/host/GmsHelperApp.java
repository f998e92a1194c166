/* Stand-in in stubs/: the helper app org.chromium.arc.gms; answers the check-in, android id, flag, sign-in, account check, gaia id and sign-out requests the launcher sends it, from each request's own data. */
package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chromium.arc.bridge.GoogleAccountInfo;

/**
 * The helper app's services. Each request is a started-service intent with an action and, when it
 * wants an answer, a Messenger in the extra "messenger". Check-in gives the device an android id;
 * sign-in exchanges an auth code that Chrome issued for the account it names and adds that
 * Google account to the device.
 */
public final class GmsHelperApp {
    public static final String PACKAGE = "org.chromium.arc.gms";
    private static final String ACTION_PREFIX = PACKAGE + ".action.";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final Context mContext;
    private final Map<String, String> mAuthCodes = new HashMap<>();
    private final Map<String, Boolean> mFlags = new HashMap<>();
    /** Account check states to answer, by account name; an unlisted account is authorised. */
    private final Map<String, Integer> mAccountCheckStates = new HashMap<>();
    private final List<Intent> mRequests = new ArrayList<>();
    private long mAndroidId;
    private long mNextAndroidId = 0x3a1d5eedL;
    private boolean mCheckinFails;
    private List<Intent> mHeldSignIns;

    GmsHelperApp(Context context) {
        mContext = context;
    }

    /** Chrome issued {@code authCode} for {@code accountName}: a sign-in with it adds the account. */
    public void issueAuthCode(String authCode, String accountName) {
        mAuthCodes.put(authCode, accountName);
    }

    public void setCheckinFails(boolean fails) {
        mCheckinFails = fails;
    }

    public void setAccountCheckState(String accountName, int state) {
        mAccountCheckStates.put(accountName, state);
    }

    /**
     * While held, sign-in requests stay unanswered, as with a slow sign-in; releasing answers
     * the held ones.
     */
    public void holdSignIns(boolean hold) {
        List<Intent> held = mHeldSignIns;
        mHeldSignIns = hold ? new ArrayList<>() : null;
        if (!hold && held != null) {
            held.forEach(this::handle);
        }
    }

    public long androidId() {
        return mAndroidId;
    }

    public Boolean flag(String name) {
        return mFlags.get(name);
    }

    /** Every request received, in order. */
    public synchronized List<Intent> requests() {
        return new ArrayList<>(mRequests);
    }

    /** The requests with the given action (without the package's action prefix). */
    public synchronized List<Intent> requests(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : mRequests) {
            if ((ACTION_PREFIX + action).equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    /** Handles one request sent to the helper app. */
    void handle(Intent intent) {
        synchronized (this) {
            if (!mRequests.contains(intent)) {
                mRequests.add(intent);
            }
        }
        String action = intent.getAction() == null ? "" : intent.getAction();
        Messenger messenger = intent.getParcelableExtra("messenger", Messenger.class);
        switch (action.replace(ACTION_PREFIX, "")) {
            case "ENSURE_CHECKIN":
                if (!mCheckinFails && mAndroidId == 0) {
                    mAndroidId = mNextAndroidId++;
                }
                reply(messenger, 1, mCheckinFails ? 0 : 1, 1, null);
                break;
            case "START_CHECKIN":
                if (!mCheckinFails) {
                    mAndroidId = mNextAndroidId++;
                }
                break;
            case "GET_ANDROID_ID": {
                Bundle data = new Bundle();
                data.putLong("android_id", mAndroidId);
                reply(messenger, 1, 0, 0, data);
                break;
            }
            case "SET_FLAG":
                mFlags.put(intent.getStringExtra("flag_name"),
                        intent.getBooleanExtra("flag_value", false));
                break;
            case "SIGN_IN": {
                if (mHeldSignIns != null) {
                    mHeldSignIns.add(intent);
                    break;
                }
                Bundle data = new Bundle();
                data.putString("signing_in_response_status", signIn(intent.getStringExtra("auth_code")));
                reply(messenger, 1, 0, 0, data);
                break;
            }
            case "SIGN_OUT": {
                Account account = intent.getParcelableExtra("account", Account.class);
                AccountManager.get(mContext).removeAccountExplicitly(account);
                break;
            }
            case "ACCOUNT_CHECK": {
                Bundle data = new Bundle();
                String name = intent.getStringExtra("account_name");
                data.putInt("account_check_response_state",
                        mAccountCheckStates.getOrDefault(name, 0));
                reply(messenger, 2, 0, 0, data);
                break;
            }
            case "GET_GAIA_IDS": {
                ArrayList<GoogleAccountInfo> infos = new ArrayList<>();
                List<String> wanted = intent.getStringArrayListExtra("account_names");
                for (Account account : AccountManager.get(mContext)
                        .getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
                    if (wanted == null || wanted.contains(account.name)) {
                        infos.add(new GoogleAccountInfo(account.name, gaiaId(account.name)));
                    }
                }
                Bundle data = new Bundle();
                data.putParcelableArrayList("google_account_info", infos);
                reply(messenger, 8, 0, 0, data);
                break;
            }
            default:
                break;
        }
    }

    /** Gaia ids are derived from the account name, so one account always has the same id. */
    static String gaiaId(String accountName) {
        return Long.toString(accountName.hashCode() & 0xffffffffL);
    }

    /** Signs in with the auth code: adds the account Chrome issued it for, now authorised. */
    String signIn(String authCode) {
        if (authCode == null) {
            return "BadRequest";
        }
        String name = mAuthCodes.get(authCode);
        if (name == null && authCode.startsWith("oauth2_")) {
            name = mAuthCodes.get(authCode.substring("oauth2_".length()));
        }
        if (name == null) {
            return "BadAuthentication";
        }
        AccountManager accountManager = AccountManager.get(mContext);
        Account account = new Account(name, GOOGLE_ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, null, null);
        mAccountCheckStates.remove(name);
        return "Ok";
    }

    /** Answers a request that carried {@code messenger}; a request without one wants none. */
    static void reply(Messenger messenger, int what, int arg1, int arg2, Bundle data) {
        if (messenger == null) {
            return;
        }
        Message message = Message.obtain(null, what, arg1, arg2);
        if (data != null) {
            message.setData(data);
        }
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
