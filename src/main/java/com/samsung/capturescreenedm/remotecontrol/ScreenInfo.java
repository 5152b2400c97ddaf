/*
 * Describes a screen buffer as fourteen ints sent across a Parcel: size, pixel format, bytes per
 * pixel, a descriptor number and its type, and an offset and length for each of red, green, blue
 * and alpha. readFromParcel must read in exactly the order writeToParcel writes, which differs
 * from the declaration order, because mFDType goes right after mFD, not first. CREATOR rebuilds
 * instances through readFromParcel.
 */
package com.samsung.capturescreenedm.remotecontrol;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class ScreenInfo implements Parcelable {

	protected static final String TAG = "RemoteDesktop.ScreenInfo";
	
	/**
	 * The FD_ and PF_ values are plain ints; nothing in this class checks mFDType or mPixelFormat
	 * against them.
	 */
	public static final int FD_INVALID = 0;
	public static final int FD_DEV_FB0 = 1;
	public static final int FD_SHARED_MEM = 2;
			
	public int mFDType;
	public int mWidth;
	public int mHeight;
	public int mPixelFormat;
	public int mBytesPerPixel;
	public int mFD;
	public int mRedOffset;
	public int mRedLength;
	public int mGreenOffset;
	public int mGreenLength;
	public int mBlueOffset;
	public int mBlueLength;
	public int mAlphaOffset;
	public int mAlphaLength;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mWidth);
		out.writeInt(mHeight);
		out.writeInt(mPixelFormat);
		out.writeInt(mBytesPerPixel);
		// mFD is written with writeInt, so only the number crosses the Parcel, not an open
		// descriptor, and describeContents returns 0.
		out.writeInt(mFD);
		out.writeInt(mFDType);
		out.writeInt(mRedOffset);
		out.writeInt(mRedLength);
		out.writeInt(mGreenOffset);
		out.writeInt(mGreenLength);
		out.writeInt(mBlueOffset);
		out.writeInt(mBlueLength);
		out.writeInt(mAlphaOffset);
		out.writeInt(mAlphaLength);
	}
	
	public void readFromParcel(Parcel in) {
		mWidth = in.readInt();
		mHeight = in.readInt();
		mPixelFormat = in.readInt();
		mBytesPerPixel = in.readInt();
		mFD = in.readInt();
		mFDType = in.readInt();
		mRedOffset = in.readInt();
		mRedLength = in.readInt();
		mGreenOffset = in.readInt();
		mGreenLength = in.readInt();
		mBlueOffset = in.readInt();
		mBlueLength = in.readInt();
		mAlphaOffset = in.readInt();
		mAlphaLength = in.readInt();
    }
	
	public static final Parcelable.Creator<ScreenInfo> CREATOR = new 
			Parcelable.Creator<ScreenInfo>() {
		
		 @Override
		 public ScreenInfo createFromParcel(Parcel in) {
			 ScreenInfo param = null;
			 // As in RemoteDesktopParam, an exception while reading is logged and the partly read
			 // instance is returned.
			 try {
				 param = new ScreenInfo();
				 param.readFromParcel(in);
			 } catch(Exception e) {
				 Log.e(TAG, "Exception in createFromParcel: "+e);
			 }
			 return param;
		 }
      
		 @Override
		 public ScreenInfo[] newArray(int size) {
			 return new ScreenInfo[size];
		 }
	 };
	
	public static final int PF_UNKNOWN = 0;
	public static final int PF_RGB_565 = 1;
	public static final int PF_BGRA_8888 = 2;
	public static final int PF_RGBA_8888 = 3;
}
