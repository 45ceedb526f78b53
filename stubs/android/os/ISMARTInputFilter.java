// Stand-in for the device's hidden platform AIDL interface android.os.ISMARTInputFilter: the
// binder interface of the "SMARTInputFilter" system service, which hands input events to
// registered receivers and keeps track of overlay windows. See SMARTInputFilterService for the
// in-process service. In-process only: there is no cross-process proxy.
package android.os;

import android.view.ISMARTInputReceiver;

public interface ISMARTInputFilter extends IInterface {

    String DESCRIPTOR = "android.os.ISMARTInputFilter";

    /**
     * Registers a receiver for key events whose key code is in keyCodes. A null or empty array
     * means every input event. Registering the same receiver again replaces its key codes.
     */
    void registerInputReceiver(ISMARTInputReceiver receiver, int[] keyCodes) throws RemoteException;

    void unregisterInputReceiver(ISMARTInputReceiver receiver) throws RemoteException;

    void registerOverlayWindowHolder(ISMARTOverlayWindowHolder holder) throws RemoteException;

    void unregisterOverlayWindowHolder(ISMARTOverlayWindowHolder holder) throws RemoteException;

    /** Starts tracking the overlay window with the given window token. */
    void addOverlay(IBinder windowToken) throws RemoteException;

    /** Stops tracking the overlay window with the given window token. */
    void removeOverlay(IBinder windowToken) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTInputFilter {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local service behind the binder, or null when the binder is null or is not
         * a service living in this process.
         */
        public static ISMARTInputFilter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISMARTInputFilter) {
                return (ISMARTInputFilter) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
