/*
 * Defines a binder interface for reading and writing account data across processes: session id,
 * user token, auto-login flag, saved accounts, app data and auth tokens. It follows the usual
 * Android layout. Stub is the serving side: onTransact checks the interface token, reads each
 * call's arguments from the Parcel in a fixed order, runs the method and writes the reply. Proxy
 * is the calling side: each method writes the token and arguments in that same order, calls
 * transact with the method's code, then reads the reply. DESCRIPTOR, the TRANSACTION_ codes and
 * the argument order must match on both sides. If transact returns false, Proxy falls back to a
 * registered default implementation when one exists.
 */
package com.torbedor.iReader.account;

/**
 * Internal Interface.
 */
public interface IAccountProvider extends android.os.IInterface {
    /**
     * Default implementation for IAccountProvider.
     */
    public static class DefaultAccountProvider implements IAccountProvider {
        /**
         * Every method in this class returns null or false, or does nothing, and touches no state.
         * It can therefore be registered with setDefaultImpl2 as a no-op fallback.
         */
        @Override
        public String getSessionId(String id) throws android.os.RemoteException {
            return null;
        }

        @Override
        public String getUserToken(String id) throws android.os.RemoteException {
            return null;
        }

        @Override
        public void setAutoLogin(boolean autologin) throws android.os.RemoteException {
        }

        @Override
        public boolean saveAccount(String userid, boolean locate, AuthToken token) throws android.os.RemoteException {
            return false;
        }

        @Override
        public String getAppData(String key) throws android.os.RemoteException {
            return null;
        }

        @Override
        public boolean setAuthToken(String userid, AuthToken token) throws android.os.RemoteException {
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            // Returning null means this object is not tied to any binder and cannot be sent to
            // another process.
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements IAccountProvider {
        /**
         * The token that Proxy writes first into every request and that onTransact checks with
         * enforceInterface. It is also the key that queryLocalInterface uses to find a Stub in the
         * same process.
         */
        private static final String DESCRIPTOR = "com.torbedor.iReader.account.IAccountProvider";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface hand it back directly to
            // callers in the same process, so their calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.torbedor.iReader.account.IAccountProvider interface,
         * generating a proxy if needed.
         */
        public static IAccountProvider asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder is a Stub living in this process. It is returned
            // as is, and only remote binders get wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAccountProvider))) {
                return ((IAccountProvider) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String desc = DESCRIPTOR;
            switch (code) {
                // A descriptor query is answered with DESCRIPTOR alone. It is not preceded by
                // enforceInterface, since such a request carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(desc);
                    return true;
                }
                case TRANSACTION_getSessionId: {
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // if it differs. It must come before any argument is read, because the
                    // arguments follow the token in the Parcel.
                    data.enforceInterface(desc);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.getSessionId(_arg0);
                    // writeNoException goes before the result. Proxy's readException consumes this
                    // header before reading the value.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getUserToken: {
                    data.enforceInterface(desc);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.getUserToken(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setAutoLogin: {
                    data.enforceInterface(desc);
                    boolean _arg0;
                    // Booleans travel as ints: 0 is false and any other value is true, which
                    // matches Proxy writing 1 or 0.
                    _arg0 = (0 != data.readInt());
                    this.setAutoLogin(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_saveAccount: {
                    data.enforceInterface(desc);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    AuthToken _arg2;
                    // A nullable token is preceded by a presence int. A 1 is followed by the
                    // token's fields; a 0 stands alone, and the argument becomes null.
                    if ((0 != data.readInt())) {
                        _arg2 = AuthToken.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    boolean _result = this.saveAccount(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // The reply holds the result int first, then the token again (presence int
                    // plus fields). This lets Proxy copy any changes the method made back into the
                    // caller's token; the order must match what Proxy reads.
                    reply.writeInt(((_result) ? (1) : (0)));
                    if ((_arg2 != null)) {
                        reply.writeInt(1);
                        _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getAppData: {
                    data.enforceInterface(desc);
                    String _arg0;
                    _arg0 = data.readString();
                    String _result = this.getAppData(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setAuthToken: {
                    data.enforceInterface(desc);
                    String _arg0;
                    _arg0 = data.readString();
                    AuthToken _arg1;
                    if ((0 != data.readInt())) {
                        _arg1 = AuthToken.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    boolean _result = this.setAuthToken(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    // Same reply layout as saveAccount: result int, then presence int and the
                    // possibly changed token.
                    if ((_arg1 != null)) {
                        reply.writeInt(1);
                        _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default: {
                    // Codes not listed here are handed to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Proxy implementation for IAccountProvider.
         */
        public static class Proxy implements IAccountProvider {
            /**
             * The default implementation class.
             */
            public static IAccountProvider sDefaultImpl;
            /**
             * The binder that every call is sent through. asBinder exposes it.
             */
            private android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Returns the same token the Stub checks, so a caller can confirm which interface this
             * Proxy speaks.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String getSessionId(String id) throws android.os.RemoteException {
                // Both Parcels come from a pool through obtain and go back through recycle in
                // finally. That happens even when transact or readException throws, or when the
                // default implementation returns early.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    // Flags 0 makes a blocking call that waits for the reply. A false status means
                    // the code was not handled remotely, and only then is the default
                    // implementation tried.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getSessionId, _data, _reply, 0);
                    if ((!_status && (getDefaultImpl() != null))) {
                        return getDefaultImpl().getSessionId(id);
                    }
                    // readException rethrows an exception the serving side wrote in place of
                    // writeNoException, so no result is read after a remote failure.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getUserToken(String id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(id);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getUserToken, _data, _reply, 0);
                    if ((!_status && (getDefaultImpl() != null))) {
                        return getDefaultImpl().getUserToken(id);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setAutoLogin(boolean autologin) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((autologin) ? (1) : (0)));
                    // The boolean is sent as 1 or 0; the Stub reads any nonzero value as true.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAutoLogin, _data, _reply, 0);
                    if ((!_status && (getDefaultImpl() != null))) {
                        getDefaultImpl().setAutoLogin(autologin);
                        return;
                    }
                    // Even with no result, the reply is checked so that a remote exception still
                    // reaches the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean saveAccount(String userid, boolean locate, AuthToken token) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userid);
                    _data.writeInt(((locate) ? (1) : (0)));
                    // Presence int then fields, the layout onTransact expects before calling
                    // createFromParcel.
                    if ((token != null)) {
                        _data.writeInt(1);
                        token.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_saveAccount, _data, _reply, 0);
                    if ((!_status && (getDefaultImpl() != null))) {
                        return getDefaultImpl().saveAccount(userid, locate, token);
                    }
                    _reply.readException();
                    // The result int is read before the presence int. When the presence int is 1,
                    // the remote copy of the token is read back into the caller's own object, so
                    // changes made on the other side show up in token.
                    _result = (0 != _reply.readInt());
                    if ((0 != _reply.readInt())) {
                        token.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getAppData(String key) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAppData, _data, _reply, 0);
                    // Same fallback rule as every Proxy method: the default implementation answers
                    // only when transact reports the code unhandled.
                    if ((!_status && (getDefaultImpl() != null))) {
                        return getDefaultImpl().getAppData(key);
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setAuthToken(String userid, AuthToken token) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userid);
                    // Same nullable-token encoding as saveAccount.
                    if ((token != null)) {
                        _data.writeInt(1);
                        token.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_setAuthToken, _data, _reply, 0);
                    if ((!_status && (getDefaultImpl() != null))) {
                        return getDefaultImpl().setAuthToken(userid, token);
                    }
                    _reply.readException();
                    // Reply handling matches saveAccount: result first, then an optional token
                    // copied back into the caller's object.
                    _result = (0 != _reply.readInt());
                    if ((0 != _reply.readInt())) {
                        token.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and follow method order, so setAuthToken is
         * FIRST_CALL_TRANSACTION + 5. The Stub switch and the Proxy calls must use the same value
         * for each method.
         */
        public static final int TRANSACTION_getSessionId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        public static final int TRANSACTION_getUserToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        public static final int TRANSACTION_setAutoLogin = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        public static final int TRANSACTION_saveAccount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        public static final int TRANSACTION_getAppData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        public static final int TRANSACTION_setAuthToken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);

        /**
         * Sets the default implementation of com.torbedor.iReader.account.IAccountProvider.
         */
        public static boolean setDefaultImpl2(IAccountProvider impl) {
            // The default can be set only once. A second call after one is set throws
            // IllegalStateException. A null impl leaves the slot empty and returns false, so it
            // can still be set later.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Get the default implementation of com.torbedor.iReader.account.IAccountProvider.
         */
        public static IAccountProvider getDefaultImpl() {
            // Read by every Proxy method when transact returns false. Null means there is no
            // fallback, and the reply is then parsed as usual.
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * The contract that both Stub subclasses and Proxy implement. Each method can throw
     * RemoteException when the call crosses processes.
     */
    public String getSessionId(String id) throws android.os.RemoteException;

    public String getUserToken(String id) throws android.os.RemoteException;

    public void setAutoLogin(boolean autologin) throws android.os.RemoteException;

    public boolean saveAccount(String userid, boolean locate, AuthToken token) throws android.os.RemoteException;

    public String getAppData(String key) throws android.os.RemoteException;

    public boolean setAuthToken(String userid, AuthToken token) throws android.os.RemoteException;
}
