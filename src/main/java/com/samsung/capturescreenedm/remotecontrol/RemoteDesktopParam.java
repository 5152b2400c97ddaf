/*
 * Carries a preferred width, height and format plus two flags across a Parcel. writeToParcel and
 * readFromParcel must keep the same order: three ints, then two bytes where 1 means true and 0
 * false. CREATOR rebuilds an instance through readFromParcel.
 */
package com.samsung.capturescreenedm.remotecontrol;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class RemoteDesktopParam implements Parcelable {

	protected static final String TAG = "RemoteDesktop.RemoteDesktopParam";
	
	public int mPreferredWidth;
	public int mPreferredHeight;
	public int mPreferredFormat;
	public boolean mUseFB0;
	public boolean mUseEGLImage;
	
	public RemoteDesktopParam() {
	}
	
	@Override
	public int describeContents() {
		// Returns 0, so no special contents such as file descriptors are flagged for this
		// Parcelable.
		return 0;
	}
	
	 public void readFromParcel(Parcel in) {
		mPreferredWidth = in.readInt();
		mPreferredHeight = in.readInt();
		mPreferredFormat = in.readInt();
		// Any byte other than 1 reads back as false.
		mUseFB0 = in.readByte() == (byte) 1;
		mUseEGLImage = in.readByte() == (byte) 1;
	 }

	 public static final Parcelable.Creator<RemoteDesktopParam> CREATOR = new 
			 Parcelable.Creator<RemoteDesktopParam>() {
		 @Override
		 public RemoteDesktopParam createFromParcel(Parcel in) {
			 RemoteDesktopParam param = null;
			 // If reading throws, the error is logged and the partly filled instance is still
			 // returned; fields not yet read keep their defaults.
			 try {
				 param = new RemoteDesktopParam();
				 param.readFromParcel(in);
			 } catch(Exception e) {
				 Log.e(TAG, "Exception in createFromParcel: "+e);
			 }
			 return param;
		 }
		 @Override
		 public RemoteDesktopParam[] newArray(int size) {
			 return new RemoteDesktopParam[size];
		 }
	 };
	 
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mPreferredWidth);
		out.writeInt(mPreferredHeight);
		out.writeInt(mPreferredFormat);
		out.writeByte((byte) (mUseFB0 ? 1 : 0));
		out.writeByte((byte) (mUseEGLImage ? 1 : 0));
	}
}
