// Stand-in for the AIDL base class of the Wearable Support Library (library not served by a registry):
// the local side of an AIDL interface, a Binder that is its own IInterface.
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class BinderBase extends Binder implements IInterface {

    @Override
    public IBinder asBinder() {
        return this;
    }
}
