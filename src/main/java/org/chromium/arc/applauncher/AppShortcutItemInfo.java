/*
 * One app shortcut item as the home app's shortcuts service sends it back through
 * IArcAppShortcutsReceiver: the owning package, the shortcut id, its short label, type and rank,
 * and the icon as PNG bytes (plus the foreground and background layers of an adaptive icon). The
 * fields are public so the sender fills them directly and AppShortcutsHelper copies them into the
 * mojom item.
 */
package org.chromium.arc.applauncher;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable app shortcut item passed over binder. writeToParcel and the Parcel constructor must
 * list the fields in the same order.
 */
public final class AppShortcutItemInfo implements Parcelable {
    public String shortcutId;
    public String shortLabel;
    public byte[] iconPng;
    public boolean isAdaptiveIcon;
    public byte[] foregroundIconPng;
    public byte[] backgroundIconPng;
    public String packageName;
    public int type;
    public int rank;

    public AppShortcutItemInfo() {}

    private AppShortcutItemInfo(Parcel in) {
        shortcutId = in.readString();
        shortLabel = in.readString();
        iconPng = in.createByteArray();
        isAdaptiveIcon = in.readBoolean();
        foregroundIconPng = in.createByteArray();
        backgroundIconPng = in.createByteArray();
        packageName = in.readString();
        type = in.readInt();
        rank = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(shortcutId);
        out.writeString(shortLabel);
        // Null byte arrays are kept as null by createByteArray on the other side.
        out.writeByteArray(iconPng);
        out.writeBoolean(isAdaptiveIcon);
        out.writeByteArray(foregroundIconPng);
        out.writeByteArray(backgroundIconPng);
        out.writeString(packageName);
        out.writeInt(type);
        out.writeInt(rank);
    }

    public static final Parcelable.Creator<AppShortcutItemInfo> CREATOR =
            new Parcelable.Creator<AppShortcutItemInfo>() {
                @Override
                public AppShortcutItemInfo createFromParcel(Parcel in) {
                    return new AppShortcutItemInfo(in);
                }

                @Override
                public AppShortcutItemInfo[] newArray(int size) {
                    return new AppShortcutItemInfo[size];
                }
            };
}
