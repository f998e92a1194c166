/* Stand-in in stubs/: replacement for the ARC bridge library's GoogleAccountInfo, a Parcelable Google account (email and Gaia id) passed in a Bundle. */
package org.chromium.arc.bridge;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Google account known in the container, by email and Gaia id.
 */
public final class GoogleAccountInfo implements Parcelable {
    private final String mEmail;
    private final String mGaiaId;

    public GoogleAccountInfo(String email, String gaiaId) {
        mEmail = email;
        mGaiaId = gaiaId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getGaiaId() {
        return mGaiaId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
        dest.writeString(mGaiaId);
    }

    public static final Parcelable.Creator<GoogleAccountInfo> CREATOR =
            new Parcelable.Creator<GoogleAccountInfo>() {
                @Override
                public GoogleAccountInfo createFromParcel(Parcel in) {
                    return new GoogleAccountInfo(in.readString(), in.readString());
                }

                @Override
                public GoogleAccountInfo[] newArray(int size) {
                    return new GoogleAccountInfo[size];
                }
            };
}
