/* Stand-in in stubs/: replacement for the app discovery service's result record, a Parcelable
 * carrying one Play Store app found for a search request, with the fields this app reads. */
package org.chromium.arc.appdiscoveryservice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One app found by IArcAppDiscoveryService.findApps, tagged with the session id and request
 * code of the request it answers.
 */
public class PlayStoreAppInfo implements Parcelable {
    /** Session id given to findApps. */
    public int sessionId;
    /** Request code given to findApps. */
    public int requestCode;
    public String packageName;
    public String label;
    public String publisherName;
    /** Price as shown to the user, e.g. "$1.99"; may be null for free apps. */
    public String formattedPrice;
    public float reviewScore;
    public boolean isInstantApp;
    /** Whether the app comes from the user's recent apps rather than from suggestions. */
    public boolean isRecent;
    /** Opens the app when it is installed; null otherwise. */
    public Intent launchIntent;
    /** Opens the app's install page; null when launchIntent is set instead. */
    public Intent installIntent;
    public Bitmap launcherIcon;

    public PlayStoreAppInfo() {}

    private PlayStoreAppInfo(Parcel in) {
        sessionId = in.readInt();
        requestCode = in.readInt();
        packageName = in.readString();
        label = in.readString();
        publisherName = in.readString();
        formattedPrice = in.readString();
        reviewScore = in.readFloat();
        isInstantApp = in.readBoolean();
        isRecent = in.readBoolean();
        launchIntent = in.readTypedObject(Intent.CREATOR);
        installIntent = in.readTypedObject(Intent.CREATOR);
        launcherIcon = in.readTypedObject(Bitmap.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(sessionId);
        out.writeInt(requestCode);
        out.writeString(packageName);
        out.writeString(label);
        out.writeString(publisherName);
        out.writeString(formattedPrice);
        out.writeFloat(reviewScore);
        out.writeBoolean(isInstantApp);
        out.writeBoolean(isRecent);
        out.writeTypedObject(launchIntent, flags);
        out.writeTypedObject(installIntent, flags);
        out.writeTypedObject(launcherIcon, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PlayStoreAppInfo> CREATOR =
            new Parcelable.Creator<PlayStoreAppInfo>() {
                @Override
                public PlayStoreAppInfo createFromParcel(Parcel in) {
                    return new PlayStoreAppInfo(in);
                }

                @Override
                public PlayStoreAppInfo[] newArray(int size) {
                    return new PlayStoreAppInfo[size];
                }
            };
}
