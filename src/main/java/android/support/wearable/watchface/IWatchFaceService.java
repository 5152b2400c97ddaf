package android.support.wearable.watchface;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.wearable.watchface.accessibility.ContentDescriptionLabel;
import android.support.wearable.watchface.decomposition.WatchFaceDecomposition;

import aidl.BinderBase;
import aidl.BinderProxy;
import aidl.ParcelUtils;

public interface IWatchFaceService extends IInterface {

    void N(int id, ComponentName componentName, int type) throws RemoteException;

    void updateDecomposition(WatchFaceDecomposition decomposition) throws RemoteException;

    void d1(int width, int height, int shape) throws RemoteException;

    void Q(int[] ids, boolean enabled) throws RemoteException;

    void setContentDescriptionLabels(ContentDescriptionLabel[] labels) throws RemoteException;

    void setStyle(WatchFaceStyle style) throws RemoteException;

    abstract class Stub extends BinderBase implements IWatchFaceService {

        /**
         * This returns null for a null binder, and the object itself when it lives in this
         * process. Otherwise it wraps the binder in a proxy that marshals each call.
         */
        public static IWatchFaceService asInterface(IBinder binder) {

            if (binder == null) {
                return null;
            }
            // The proxy constructor below receives the same descriptor string, and the two must
            // stay identical.
            IInterface iInterface = binder.queryLocalInterface("android.support.wearable.watchface.IWatchFaceService");
            if (iInterface instanceof IWatchFaceService) {
                return (IWatchFaceService) iInterface;
            }
            return new Proxy(binder);
        }

        public static class Proxy extends BinderProxy implements IWatchFaceService {
            Proxy(IBinder binder) {
                super(binder, "android.support.wearable.watchface.IWatchFaceService");
            }

            /**
             * Transaction codes are fixed per method: setStyle is 1, Q 2, N 3, d1 4,
             * setContentDescriptionLabels 5 and updateDecomposition 6. The receiving side
             * dispatches on these numbers, so never renumber or reuse one.
             */
            @Override
            public void setStyle(WatchFaceStyle style) throws RemoteException {

                Parcel _data = obtainParcel();

                ParcelUtils.writeParcelable(_data, style);
                transact(1, _data);
            }

            @Override
            public void N(int componentId, ComponentName component, int appIcon) throws RemoteException {

                Parcel _data = obtainParcel();

                // A Parcel carries no field names, so the reader must consume these values in
                // exactly this write order.
                _data.writeInt(componentId);
                ParcelUtils.writeParcelable(_data, component);
                _data.writeInt(appIcon);
                transact(3, _data);
            }

            @Override
            public void Q(int[] ids, boolean enable) throws RemoteException {

                Parcel _data = obtainParcel();

                _data.writeIntArray(ids);
                ParcelUtils.writeBoolean(_data, enable);
                transact(2, _data);
            }

            @Override
            public void d1(int width, int height, int depth) throws RemoteException {

                Parcel _data = obtainParcel();

                _data.writeInt(width);
                _data.writeInt(height);
                _data.writeInt(depth);
                transact(4, _data);
            }

            @Override
            public void updateDecomposition(WatchFaceDecomposition decomposition) throws RemoteException {

                Parcel _data = obtainParcel();

                ParcelUtils.writeParcelable(_data, decomposition);
                transact(6, _data);
            }

            @Override
            public void setContentDescriptionLabels(ContentDescriptionLabel[] labels) throws RemoteException {

                Parcel _data = obtainParcel();

                // Flag 0 writes each label with no parcelable-write flags.
                _data.writeTypedArray(labels, 0);
                transact(5, _data);
            }
        }
    }
}
