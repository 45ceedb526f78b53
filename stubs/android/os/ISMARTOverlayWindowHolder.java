// Stand-in for the device's hidden platform AIDL interface android.os.ISMARTOverlayWindowHolder:
// a token object that an overlay-owning process registers with the "SMARTInputFilter" service.
// Only its identity matters, so it has no methods. In-process only: there is no cross-process proxy.
package android.os;

public interface ISMARTOverlayWindowHolder extends IInterface {

    String DESCRIPTOR = "android.os.ISMARTOverlayWindowHolder";

    abstract class Stub extends Binder implements ISMARTOverlayWindowHolder {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local holder behind the binder, or null when the binder is null or is not
         * a holder living in this process.
         */
        public static ISMARTOverlayWindowHolder asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISMARTOverlayWindowHolder) {
                return (ISMARTOverlayWindowHolder) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
