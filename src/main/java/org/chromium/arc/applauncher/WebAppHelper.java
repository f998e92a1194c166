/*
 * Reads web app metadata from installed Android packages that are either WebAPKs or web-only TWAs
 * and fills a WebAppInfo from it. getWebAppInfoForPackage tries the WebAPK path first, using the
 * package's string resources and manifest meta-data. If that path does not validate or yields
 * nothing, it falls back to the TWA path. That path reads a manifest URL from meta-data and a JSON
 * file from res/raw, then resolves relative URLs against the manifest's directory and adds the
 * signing certificate's SHA-256 fingerprint. The only shared mutable state is the test fingerprint
 * override.
 */
package org.chromium.arc.applauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.android.internal.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Optional;

import org.chromium.arc.mojom.WebAppInfo;
import org.chromium.webapk.lib.client.WebApkMetaDataUtils;
import org.chromium.webapk.lib.client.WebApkValidator;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppHelper {
    private static final String TAG = "ArcWebAppHelper";

    /**
     * Check whether a given package in Android is a valid web app.
     * This can be a WebAPK or a web-only TWA.
     */
    public static boolean isValidWebAppApk(Context context, String packageName) {
        // The TWA check runs first and short-circuits, so WebApkValidator is consulted only when
        // the package lacks the TWA meta-data key or raw manifest resource.
        return isValidWebOnlyTwa(context, packageName) ||
                WebApkValidator.isValidWebApk(context, packageName);
    }

    /**
     * Check whether a given package looks like a generated WebAPK based on its name.
     */
    public static boolean isGeneratedWebApk(String packageName) {
        // A purely textual prefix test; no package lookup happens, so an unrelated package whose
        // name starts with this prefix also returns true.
        return packageName.startsWith("org.chromium.webapk.");
    }

    /**
     * Returns information about a web app (may be a WebAPK or a web-only TWA) from the given
     * package.
     */
    public static WebAppInfo getWebAppInfoForPackage(final Context context,
            PackageManager packageManager, String packageName) {
        // A valid WebAPK whose fields cannot be read (null result) does not end the search:
        // control falls through to the TWA check, so a package carrying both kinds of metadata can
        // still yield TWA info. Null is returned only when both paths fail.
        if (WebApkValidator.isValidWebApk(context, packageName)) {
            WebAppInfo webAppInfo = getWebAppInfoFromWebApk(packageManager, packageName);
            if (webAppInfo != null) return webAppInfo;
        }
        if (isValidWebOnlyTwa(context, packageName)) {
            WebAppInfo webAppInfo = getWebAppInfoFromWebOnlyTwa(packageManager, packageName);
            if (webAppInfo != null) return webAppInfo;
        }
        return null;
    }

    /**
     * Returns information about a WebAPK.
     */
    private static WebAppInfo getWebAppInfoFromWebApk(PackageManager packageManager,
                                                    String packageName) {
        ApplicationInfo appInfo;
        String title;
        try {
            appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;

            Resources resources = packageManager.getResourcesForApplication(packageName);
            // getIdentifier returns 0 when the resource does not exist, which is what the
            // ternaries below test to choose between the resource string and the meta-data
            // fallback.
            int webApkTitleId = resources.getIdentifier(
                    "name", "string", packageName);
            int webApkShortTitleId = resources.getIdentifier(
                    "short_name", "string", packageName);

            String name = webApkTitleId != 0
                    ? resources.getString(webApkTitleId)
                    : metaData.getString("org.chromium.webapk.shell_apk.name");
            String shortName = webApkShortTitleId != 0
                    ? resources.getString(webApkShortTitleId)
                    : metaData.getString("org.chromium.webapk.shell_apk.shortName");
            // The full name wins over the short name; the short name is used only when no name was
            // found in either resources or meta-data.
            title = name != null ? name : shortName;

            String startUrl = metaData.getString("org.chromium.webapk.shell_apk.startUrl");
            String scope = metaData.getString("org.chromium.webapk.shell_apk.scope");
            // The final argument is the value used when the theme colour key is absent from
            // meta-data.
            long themeColor = WebApkMetaDataUtils.getLongFromMetaData(
                    metaData, "org.chromium.webapk.shell_apk.themeColor", 0x80000000L);
            // Title, start URL and scope are all required; a missing theme colour is tolerated
            // because it already has a fallback value.
            if (title == null || startUrl == null || scope == null) {
                Log.w(TAG, "Web app info could not be retrieved for " + packageName);
                return null;
            }

            WebAppInfo webAppInfo = new WebAppInfo();
            webAppInfo.title = title;
            webAppInfo.startUrl = startUrl;
            webAppInfo.scopeUrl = scope;
            webAppInfo.themeColor = themeColor;
            webAppInfo.isWebOnlyTwa = false;
            return webAppInfo;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Cannot return web app info for unknown package: " + packageName);
            return null;
        }
    }

    /**
     * Returns information about a web-only TWA.
     */
    private static WebAppInfo getWebAppInfoFromWebOnlyTwa(
            PackageManager packageManager, String packageName) {
        try {
            Optional<String> rawManifestUrl =
                    getWebOnlyTwaManifestUrl(packageManager, packageName);
            // Without the manifest URL meta-data there is no base for resolving relative URLs, so
            // the package is not treated as a TWA.
            if (!rawManifestUrl.isPresent()) return null;

            Resources resources = packageManager.getResourcesForApplication(packageName);
            int rawJsonId = resources.getIdentifier(
                    WEB_APP_RAW_RESOURCE_MANIFEST_JSON, "raw", packageName);
            // Mirrors the check in isValidWebOnlyTwa, because this method can be reached without
            // that check having been made by the caller.
            if (rawJsonId == 0) {
                Log.w(TAG, "File res/raw/" + WEB_APP_RAW_RESOURCE_MANIFEST_JSON + ".json not" +
                        " found for web-only TWA package: " + packageName);
                return null;
            }

            String containingDirOfManifestUrl =
                    getContainingDirectoryOfUrl(rawManifestUrl.get());
            if (containingDirOfManifestUrl == null) {
                Log.e(TAG, "Error when loading web-only TWA metadata from " + packageName +
                        ": Could not resolve the containing directory of \"" +
                        WEB_APP_MANIFEST_URL_KEY + "\".");
                return null;
            }
            containingDirOfManifestUrl += "/";

            JSONObject json = readJsonObjectFromRawFile(resources, rawJsonId);
            if (json == null) {
                Log.e(TAG, "Error when loading web-only TWA metadata from " + packageName +
                        ": res/raw/" + WEB_APP_RAW_RESOURCE_MANIFEST_JSON + ".json is not valid" +
                        " JSON.");
                return null;
            }

            String name = readStringFromJsonObject(json, "name");
            String shortName = readStringFromJsonObject(json, "short_name");
            String title = name != null ? name : shortName;
            if (title == null) {
                Log.e(TAG, "Error when loading web-only TWA metadata from " + packageName +
                        ": res/raw/" + WEB_APP_RAW_RESOURCE_MANIFEST_JSON + ".json is missing" +
                        " the required \"name\" field.");
                return null;
            }

            String startUrlPath = readStringFromJsonObject(json, "start_url");
            if (startUrlPath == null) {
                Log.e(TAG, "Error when loading web-only TWA metadata from " + packageName +
                        ": res/raw/" + WEB_APP_RAW_RESOURCE_MANIFEST_JSON + ".json is missing" +
                        " the required \"start_url\" field.");
                return null;
            }
            String startUrl = resolveRelativeURL(startUrlPath, containingDirOfManifestUrl);
            if (startUrl == null) {
                Log.e(TAG, "Error when loading web-only TWA metadata from " + packageName +
                        ": could not resolve the \"start_url\" field into a valid URL.");
                return null;
            }

            String scopePath = readStringFromJsonObject(json, "scope");
            String scope;
            if (scopePath == null) {
                scope = getContainingDirectoryOfUrl(startUrl) + "/";
            } else {
                scope = resolveRelativeURL(scopePath, containingDirOfManifestUrl);
            }
            if (scope == null) {
                Log.e(TAG, "Error when loading web-only TWA metadata from " + packageName +
                        ": could not resolve the \"scope\" field into a valid URL.");
                return null;
            }

            // Uses the same fallback value as the WebAPK path, so a missing or unparsable
            // theme_color behaves the same for both app kinds.
            long themeColor = readHexLongFromJsonObject(json, "theme_color", 0x80000000L);

            WebAppInfo webAppInfo = new WebAppInfo();
            webAppInfo.title = title;
            webAppInfo.startUrl = startUrl;
            webAppInfo.scopeUrl = scope;
            webAppInfo.themeColor = themeColor;
            webAppInfo.isWebOnlyTwa = true;
            webAppInfo.certificateSha256Fingerprint =
                getCertificateSHA256FingerprintForPackage(packageManager, packageName);
            return webAppInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Uses JDK classes to resolve the relative URL against the base URL.
     */
    public static String resolveRelativeURL(String url, String resolveAgainstURL) {
        // A relative url is resolved against the base using RFC 3986 rules. A malformed url makes
        // resolve throw IllegalArgumentException, which is why it is caught alongside
        // URISyntaxException from the base; both give null.
        try {
            URI base = new URI(resolveAgainstURL);
            return base.resolve(url).toString();
        } catch (IllegalArgumentException | URISyntaxException e) {
            Log.e(TAG, "Error resolving web-only TWA URL: ", e);
            return null;
        }
    }

    /**
     * Returns nullable JSONObject from given resources id.
     */
    private static JSONObject readJsonObjectFromRawFile(Resources resources, int resId) {
        // The reader and the stream under it are closed on success and on failure alike.
        try (InputStream inputStream = resources.openRawResource(resId);
                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(inputStream))) {
            // The raw resource is read line by line and rejoined with '\n', so the JSON text keeps
            // its line structure before parsing. Read or parse failures both surface as null.
            StringBuilder stringBuilder = new StringBuilder();
            String receiveString;
            while ((receiveString = bufferedReader.readLine()) != null) {
                stringBuilder.append(receiveString).append('\n');
            }
            return new JSONObject(stringBuilder.toString());
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static String readStringFromJsonObject(JSONObject json, String key) {
        try {
            // org.json's getString throws when the key is absent, which is converted to null so
            // callers can apply their own required-field or fallback logic.
            return json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    private static long readHexLongFromJsonObject(
            JSONObject json, String key, long fallback) {
        String hexString = readStringFromJsonObject(json, key);
        if (hexString == null) return fallback;
        try {
            // To recognize hex notation, strings should be stripped out of the leading `#`
            // character, e.g. `#AABBCC` should be `AABBCC`, prior to calling Long.parseLong.
            return Long.parseLong(hexString.substring(1), 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns the URL of the directory containing the given URL. For example, for
     * https://www.example.com/directory/index.html it would return
     * https://www.example.com/directory (without trailing slash).
     */
    public static String getContainingDirectoryOfUrl(String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getPath();

            // Every branch leaves path ending in '/'. With no slash it becomes "/", with a
            // trailing slash it is kept as is, and otherwise it is cut after the last slash. For
            // example, "/directory/index.html" has its last slash at 10 and becomes "/directory/".
            int locationOfLastSlash = path == null ? -1 : path.lastIndexOf("/");
            if (locationOfLastSlash < 0) {
                path = "/";
            } else if (locationOfLastSlash < path.length() - 1) {
                path = path.substring(0, locationOfLastSlash + 1);
            }

            // Rebuilding from scheme, host, port and path drops user info, query and fragment. A
            // port of -1 means none is written.
            String newUrl = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
                    path, null, null).toString();
            return newUrl.substring(0, newUrl.length() - 1);
        } catch (URISyntaxException e) {
            Log.e(TAG, "Error resolving containing directory of web-only TWA URL: ", e);
            return null;
        }
    }

    /**
     * Returns true if the given package is a web-only TWA APK (Android app that launches a PWA
     * without WebAPK features).
     */
    public static boolean isValidWebOnlyTwa(Context context, String packageName) {
        try {
            // Two conditions define a web-only TWA here: the manifest URL meta-data key must be
            // present and the raw manifest JSON resource must exist. The JSON content is not
            // parsed, so a package can pass this check and still yield null from
            // getWebAppInfoFromWebOnlyTwa.
            if (!getWebOnlyTwaManifestUrl(context.getPackageManager(), packageName).isPresent()) {
                return false;
            }

            Resources resources = context.getPackageManager()
                    .getResourcesForApplication(packageName);
            int rawJsonId = resources.getIdentifier(
                    WEB_APP_RAW_RESOURCE_MANIFEST_JSON, "raw", packageName);
            if (rawJsonId == 0) return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private static Optional<String> getWebOnlyTwaManifestUrl(
            PackageManager packageManager, String packageName) {
        try {
            // Each map step turns a null into an empty Optional, so a missing application info, a
            // null meta-data bundle or an absent key all give Optional.empty().
            return Optional.ofNullable(packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA))
                    .map(appInfo -> appInfo.metaData)
                    .map(metaData -> metaData.getString(WEB_APP_MANIFEST_URL_KEY));
        } catch (PackageManager.NameNotFoundException e) {
            return Optional.empty();
        }
    }

    @VisibleForTesting
    static final String WEB_APP_RAW_RESOURCE_MANIFEST_JSON = "web_app_manifest";
    @VisibleForTesting
    static final String WEB_APP_MANIFEST_URL_KEY = "web_manifest_url";

    /**
     * When non-null, replaces the computed certificate fingerprint for every package, so no
     * signature lookup happens at all.
     */
    private static String sFingerprintForTest;

    @VisibleForTesting
    static void setCertificateFingerprintForTest(String fingerprint) {
        sFingerprintForTest = fingerprint;
    }

    /**
     * Returns the SHA-256 fingerprint of the public certificate associated with the given package.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private static String getCertificateSHA256FingerprintForPackage(
            PackageManager packageManager, String packageName)
            throws PackageManager.NameNotFoundException {
        // The test override is checked before any PackageManager call, so getPackageInfo is never
        // reached while it is set.
        if (sFingerprintForTest != null) return sFingerprintForTest;
        String fingerprint = null;
        PackageInfo packageInfo =
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        ByteArrayInputStream stream =
                new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            X509Certificate certificate =
                    (X509Certificate) certificateFactory.generateCertificate(stream);
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            byte[] fingerprintBytes = digest.digest(certificate.getEncoded());
            fingerprint = byteArrayToHexString(fingerprintBytes);
        } catch (CertificateEncodingException e) {
            Log.w(TAG, "Certificate type X509 encoding failed");
            // Return null if an exception occured.
        } catch (CertificateException e) {
            // Return null if an exception occured.
        } catch (NoSuchAlgorithmException e) {
            // Return null if an exception occured.
        }
        // Null when parsing, encoding or the digest algorithm fails. NameNotFoundException is not
        // caught here and propagates to the caller.
        return fingerprint;
    }

    /**
     * Indexed by a nibble value 0 to 15, giving upper-case hex digits.
     */
    private static final char[] HEX_CHAR_LOOKUP = "0123456789ABCDEF".toCharArray();

    /**
     * Converts byte array to upper case separated by colon string. Example output: DA:3A:12:F3:CA
     * @param bytes   the bytes.
     * @return the upper case hex string format.
     */
    private static String byteArrayToHexString(byte[] bytes) {
        // Each byte takes two hex digits plus a colon separator except after the last, so the
        // length is 3n-1. A 32-byte SHA-256 digest gives 95 characters.
        StringBuilder stringBuilder = new StringBuilder(3 * bytes.length - 1);
        for (int i = 0; i < bytes.length; i++) {
            // Masking before the unsigned shift discards Java's sign extension. For example, byte
            // 0xDA (-38) gives nib1 13 ('D') and nib0 10 ('A').
            int nib1 = (bytes[i] & 0xF0) >>> 4;
            int nib0 = bytes[i] & 0x0F;

           stringBuilder.append(HEX_CHAR_LOOKUP[nib1]);
           stringBuilder.append(HEX_CHAR_LOOKUP[nib0]);
           if (i < bytes.length - 1) {
               stringBuilder.append(':');
           }
        }
        return stringBuilder.toString();
    }
}
