/*
 * Declares a Binder interface for lock state, app state, startup and job hand-off, plus a Stub
 * that turns incoming transactions into calls on these methods. A subclass of Stub supplies the
 * seven methods; onTransact checks the interface token, reads arguments from the parcel in a fixed
 * order, calls the method and writes a no-exception marker followed by any result. Booleans cross
 * the boundary as ints, 1 for true and 0 for false, in both directions.
 */
package com.lordalia;

public interface INixSureLockInterface extends android.os.IInterface
{
    void disconnect();

    void requestUnlock();

    boolean setAppState(int appState, boolean enforceCheck);

    void setLockState(int lockState);

    boolean isAppAllowed(int appState);

    void addIncompleteJob(java.lang.String id, java.lang.String jobqueueid, java.lang.String jobxmldata);

    void setStartupEnabled(boolean startupEnabled);

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder
                    implements com.lordalia.INixSureLockInterface
    {
        /**
         * Interface token that callers write first and enforceInterface checks, so it has to be
         * identical on both sides.
         */
        private static final java.lang.String DESCRIPTOR = "com.lordalia.INixSureLockInterface";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                        throws android.os.RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query without a token check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_requestUnlock:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.requestUnlock();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isAppAllowed:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int id = data.readInt();
                    boolean result = this.isAppAllowed(id);
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_setAppState:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int lockState = data.readInt();
                    // Arguments are read in the order they were written: the state int first, then
                    // enforceCheck as an int where any non-zero value means true.
                    boolean enforceCheck = (0 != data.readInt());
                    boolean result = this.setAppState(lockState, enforceCheck);
                    reply.writeNoException();
                    reply.writeInt(((result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_setLockState:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int lockState = data.readInt();
                    this.setLockState(lockState);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setStartupEnabled:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean enable = (0 != data.readInt());
                    this.setStartupEnabled(enable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addIncompleteJob:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Three strings are read in order: id, queue id, then job XML.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    this.addIncompleteJob(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }

            }
            // Codes not listed here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow this numbering rather than the
         * declaration order above; a caller must send the same numbers.
         */
        static final int TRANSACTION_requestUnlock = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_disconnect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isAppAllowed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_addIncompleteJob = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setAppState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setLockState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_setStartupEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    }
}
