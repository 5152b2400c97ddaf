// Stand-in for the Wearable Support Library's ContentDescriptionLabel (library not served by a registry):
// a watch face's accessibility label, only handed to IWatchFaceService, which parcels it. Nothing in the
// program fills or reads it, so it carries no fields.
package android.support.wearable.watchface.accessibility;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentDescriptionLabel implements Parcelable {

    public static final Creator<ContentDescriptionLabel> CREATOR = new Creator<ContentDescriptionLabel>() {
        @Override
        public ContentDescriptionLabel createFromParcel(Parcel in) {
            return new ContentDescriptionLabel();
        }

        @Override
        public ContentDescriptionLabel[] newArray(int size) {
            return new ContentDescriptionLabel[size];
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
