/*
 * Defines a binder interface for controlling a remote service: starting, stopping and resetting
 * it, sending it a JSON command string, and asking whether it is running or connected. The nested
 * Stub is the service-side base class. Its onTransact decodes each incoming transaction and calls
 * the abstract methods. The private Proxy is the client side, which packs each call into a Parcel
 * and sends it through the remote IBinder. Both sides share the descriptor and the transaction
 * codes, so the values a proxy method writes must be read in the same order by the matching
 * onTransact case.
 */
package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NixRemote extends IInterface {

    void stop() throws RemoteException;

    void reset() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isRunning() throws RemoteException;

    /**
     * sendCommand and start declare no RemoteException, so the proxy rethrows binder failures
     * from them as RuntimeException.
     */
    public void sendCommand(String commandJSON);

    public void start();

    /**
     * A service subclasses Stub and implements the interface methods. The Stub object is itself
     * the IBinder that the service hands to clients.
     */
    public static abstract class Stub extends Binder implements NixRemote {
        /**
         * Each proxy call writes this token first, and each onTransact case checks it with
         * enforceInterface. A mismatch makes the call fail with a SecurityException instead of
         * running a method.
         */
        private static final String DESCRIPTOR = "com.lordalia.service.aidl.NixRemote";

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, which is
            // what asInterface relies on for same-process callers.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an NixRemote interface, generating a proxy if
         * needed.
         */
        public static NixRemote asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the local Stub is returned as is, so calls run directly with no
            // parceling. Across processes the query yields null and a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof NixRemote))) {
                return ((NixRemote) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every case writes writeNoException before any result, because the proxy calls
            // readException before it reads a value.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isRunning();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 or 0, and the proxy turns it back with "!=
                    // 0".
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_sendCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    // The command string is the only payload, read right after the token, matching
                    // the order in Proxy.sendCommand.
                    this.sendCommand(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reset: {
                    data.enforceInterface(DESCRIPTOR);
                    this.reset();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not handled here go to Binder. A false return from there is what sends
                    // the proxy into its default-implementation fallback.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * The codes are fixed offsets from FIRST_CALL_TRANSACTION; for example, sendCommand is
         * FIRST_CALL_TRANSACTION + 2. Client and service must use the same numbering, or a call
         * runs the wrong method.
         */
        static final int TRANSACTION_isRunning = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_isConnected = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendCommand = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_reset = (IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Returns the fallback that proxies use when transact reports the code as unhandled. It is
         * null until sDefaultImpl is assigned, and while null the fallback branches are skipped.
         */
        public static NixRemote getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Client-side proxy that forwards calls to the remote binder.
         */
        private static class Proxy implements NixRemote {

            /**
             * Static, so a single fallback is shared by every Proxy instance.
             */
            public static NixRemote sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so the caller can link to its death or
                // pass it on.
                return mRemote;
            }


            @Override
            public void stop() throws RemoteException {
                // Both parcels come from the platform pool and are recycled in the finally block
                // on every path, including the fallback return and thrown exceptions.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a synchronous call that blocks until the service replies. A
                    // false result means the remote did not handle the code.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    if ((!_status && (Stub.getDefaultImpl() != null))) {
                        Stub.getDefaultImpl().stop();
                        return;
                    }
                    // Rethrows an exception the service side recorded in the reply. Otherwise it
                    // consumes the no-exception header.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_reset, _data, _reply, 0);
                    if ((!_status && (Stub.getDefaultImpl() != null))) {
                        Stub.getDefaultImpl().reset();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isRunning, _data, _reply, 0);
                    if ((!_status && (Stub.getDefaultImpl() != null))) {
                        return Stub.getDefaultImpl().isRunning();
                    }
                    _reply.readException();
                    // The int is read only after the exception header, in the order onTransact
                    // wrote them.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_isConnected, _data, _reply, 0);
                    if ((!_status && (Stub.getDefaultImpl() != null))) {
                        return Stub.getDefaultImpl().isConnected();
                    }
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void sendCommand(String commandJSON) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string follows the interface token, the order in which onTransact reads
                    // it.
                    _data.writeString(commandJSON);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sendCommand, _data, _reply, 0);
                    if ((!_status && (Stub.getDefaultImpl() != null))) {
                        Stub.getDefaultImpl().sendCommand(commandJSON);
                        return;
                    }
                    _reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void start() {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    if ((!_status && (Stub.getDefaultImpl() != null))) {
                        Stub.getDefaultImpl().start();
                        return;
                    }
                    _reply.readException();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

}
