// Stand-in for the Wearable Support Library's WatchFaceDecomposition (library not served by a registry):
// the description of a watch face's parts, only handed to IWatchFaceService, which parcels it. Nothing in the
// program fills or reads it, so it carries no fields.
package android.support.wearable.watchface.decomposition;

import android.os.Parcel;
import android.os.Parcelable;

public class WatchFaceDecomposition implements Parcelable {

    public static final Creator<WatchFaceDecomposition> CREATOR = new Creator<WatchFaceDecomposition>() {
        @Override
        public WatchFaceDecomposition createFromParcel(Parcel in) {
            return new WatchFaceDecomposition();
        }

        @Override
        public WatchFaceDecomposition[] newArray(int size) {
            return new WatchFaceDecomposition[size];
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
