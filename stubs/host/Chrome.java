/* Stand-in in stubs/: plays Chrome on the far side of the ARC bridge; takes the instances that become ready, answers the AuthHost calls from its input and records every host call in order. */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.chromium.arc.bridge.ArcBridgeSupport;
import org.chromium.arc.mojom.AccountInfo;
import org.chromium.arc.mojom.AppHost;
import org.chromium.arc.mojom.AppInstance;
import org.chromium.arc.mojom.AppPermissionsInstance;
import org.chromium.arc.mojom.ArcBridgeHost;
import org.chromium.arc.mojom.AuthHost;
import org.chromium.arc.mojom.AuthInstance;
import org.chromium.mojo.system.MojoException;

/**
 * Chrome's side of the bridge. {@link #connect} makes it the bridge host; each instance that
 * becomes ready is kept and initialised with a host of this class, so a caller can make Chrome's
 * calls on it. The AppHost and AuthHost are dynamic proxies: every call lands in {@link #calls}.
 */
public final class Chrome implements ArcBridgeHost.Proxy {
    /** One call the container made on Chrome. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    /** The sign-in status Chrome answers with a handed-over account (18 is success). */
    public static final int STATUS_SUCCESS = 18;

    private final List<Call> mCalls = new ArrayList<>();
    private AccountInfo mAccount;
    /** Every account Chrome holds, by name: the one it hands over and those added. */
    private final Map<String, AccountInfo> mAccounts = new ConcurrentHashMap<>();
    private int mAccountStatus = STATUS_SUCCESS;
    private boolean mAccountManagerAvailable;
    private int mAppHostVersion = 50;
    private int mAuthHostVersion = AuthHost.MANAGER.getVersion();
    private int mBridgeVersion = ArcBridgeHost.MANAGER.getVersion();

    public AppInstance appInstance;
    public AuthInstance authInstance;
    public AppPermissionsInstance appPermissionsInstance;

    /** The account Chrome hands over: name, auth code, account type and managed flag. */
    public Chrome setAccount(String name, String authCode, int accountType, boolean managed) {
        addAccount(name, authCode, accountType, managed);
        mAccount = mAccounts.get(name);
        return this;
    }

    /** Another account Chrome holds: it answers requests for its info, with its auth code. */
    public Chrome addAccount(String name, String authCode, int accountType, boolean managed) {
        AccountInfo info = new AccountInfo();
        info.accountName = name;
        info.authCode = authCode;
        info.accountType = accountType;
        info.isManaged = managed;
        mAccounts.put(name, info);
        return this;
    }

    /** The status Chrome answers account requests with when it has no account to hand over. */
    public Chrome setAccountStatus(int status) {
        mAccountStatus = status;
        return this;
    }

    public Chrome setAccountManagerAvailable(boolean available) {
        mAccountManagerAvailable = available;
        return this;
    }

    public Chrome setAppHostVersion(int version) {
        mAppHostVersion = version;
        return this;
    }

    public Chrome setBridgeVersion(int version) {
        mBridgeVersion = version;
        return this;
    }

    /** Makes this the bridge host the container's services get. */
    public Chrome connect() {
        ArcBridgeSupport.getInstance().setBridgeHost(this);
        return this;
    }

    public synchronized List<Call> calls() {
        return new ArrayList<>(mCalls);
    }

    /** The calls with the given method name, in order. */
    public synchronized List<Call> calls(String name) {
        return mCalls.stream().filter(c -> c.name.equals(name)).collect(Collectors.toList());
    }

    /** The arguments of the last call with the given name, or null if there was none. */
    public Object[] last(String name) {
        List<Call> calls = calls(name);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).args;
    }

    private synchronized void record(String name, Object[] args) {
        mCalls.add(new Call(name, args));
    }

    @Override
    public int getVersion() {
        return mBridgeVersion;
    }

    @Override
    public void onAppInstanceReady(AppInstance instance) {
        record("onAppInstanceReady", null);
        appInstance = instance;
        instance.init(host(AppHost.Proxy.class, mAppHostVersion, this::answerAppHost),
                () -> record("AppInstance.init.done", null));
    }

    @Override
    public void onAuthInstanceReady(AuthInstance instance) {
        record("onAuthInstanceReady", null);
        authInstance = instance;
        instance.init(host(AuthHost.Proxy.class, mAuthHostVersion, this::answerAuthHost),
                () -> record("AuthInstance.init.done", null));
    }

    @Override
    public void onAppPermissionsInstanceReady(AppPermissionsInstance instance) {
        record("onAppPermissionsInstanceReady", null);
        appPermissionsInstance = instance;
    }

    @Override
    public void close() {
    }

    @Override
    public void onConnectionError(MojoException e) {
    }

    private interface Answer {
        Object answer(String name, Object[] args);
    }

    /** A host proxy of the given type that records each call and lets {@code answer} reply. */
    private <T> T host(Class<T> type, int version, Answer answer) {
        InvocationHandler handler = (Object proxy, Method method, Object[] args) -> {
            switch (method.getName()) {
                case "getVersion":
                    return version;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "Chrome's " + type.getSimpleName();
                default:
                    record(method.getName(), args);
                    return answer.answer(method.getName(), args);
            }
        };
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                handler));
    }

    private Object answerAppHost(String name, Object[] args) {
        return null;
    }

    /** Chrome's answers arrive on the mojo thread, as replies over the bridge do. */
    private Object answerAuthHost(String name, Object[] args) {
        ArcBridgeSupport.getInstance().runOnMojoThread(() -> replyAuthHost(name, args));
        return null;
    }

    private void replyAuthHost(String name, Object[] args) {
        int status = mAccount != null ? STATUS_SUCCESS : mAccountStatus;
        AccountInfo account = mAccount;
        switch (name) {
            case "requestPrimaryAccountInfo":
                ((AuthHost.RequestPrimaryAccountInfoResponse) args[0]).call(status, account);
                break;
            case "requestAccountInfo": {
                AccountInfo held = mAccounts.get(args[0]);
                if (account != null && held == null) {
                    status = mAccountStatus == STATUS_SUCCESS ? 16 : mAccountStatus;
                }
                account = held;
                ((AuthHost.RequestAccountInfoResponse) args[1]).call(
                        account != null ? STATUS_SUCCESS : status, account, false);
                break;
            }
            case "isAccountManagerAvailable":
                ((AuthHost.IsAccountManagerAvailableResponse) args[0]).call(
                        mAccountManagerAvailable);
                break;
            default:
                break;
        }
    }
}
