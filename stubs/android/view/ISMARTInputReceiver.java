// Stand-in for the device's hidden platform AIDL interface android.view.ISMARTInputReceiver:
// a callback that the "SMARTInputFilter" service calls with each input event that passes the
// receiver's filter. In-process only: there is no cross-process proxy.
package android.view;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISMARTInputReceiver extends IInterface {

    String DESCRIPTOR = "android.view.ISMARTInputReceiver";

    void onInputEvent(InputEvent event, int policyFlags) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTInputReceiver {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local receiver behind the binder, or null when the binder is null or is not
         * a receiver living in this process.
         */
        public static ISMARTInputReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISMARTInputReceiver) {
                return (ISMARTInputReceiver) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
