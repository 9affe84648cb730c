// Stand-in for the OpenVPN library (not served): in-process service interface, no AIDL.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal extends IInterface {
    /** Stops the tunnel. */
    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract static class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder b) {
            return b instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) b : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
