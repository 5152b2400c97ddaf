// Stand-in for the Wearable Support Library's WatchFaceStyle (library not served by a registry):
// a watch face's style, only handed to IWatchFaceService, which parcels it. Nothing in the
// program fills or reads it, so it carries no fields.
package android.support.wearable.watchface;

import android.os.Parcel;
import android.os.Parcelable;

public class WatchFaceStyle implements Parcelable {

    public static final Creator<WatchFaceStyle> CREATOR = new Creator<WatchFaceStyle>() {
        @Override
        public WatchFaceStyle createFromParcel(Parcel in) {
            return new WatchFaceStyle();
        }

        @Override
        public WatchFaceStyle[] newArray(int size) {
            return new WatchFaceStyle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
