// Stand-in for the device's "SMARTInputFilter" system service (the binder that
// context.getSystemService("SMARTInputFilter") returns on the device). It runs in-process: it
// keeps the registered input receivers, and a run presses the home key with pressHomeKey. Overlay
// windows are accepted and not tracked. Making getSystemService return getInstance() is left to
// the host (the tests' Device registers it).
package android.os;

import android.view.ISMARTInputReceiver;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SMARTInputFilterService extends ISMARTInputFilter.Stub {

    private static SMARTInputFilterService sInstance;

    /** Registered receivers, keyed by their binder, with the key codes they asked for. */
    private final Map<IBinder, Registration> mReceivers = new LinkedHashMap<>();

    /** The process-wide instance, created on first use. */
    public static synchronized SMARTInputFilterService getInstance() {
        if (sInstance == null) {
            sInstance = new SMARTInputFilterService();
        }
        return sInstance;
    }

    /** Drops the process-wide instance, so the next getInstance() starts empty. */
    public static synchronized void resetInstance() {
        sInstance = null;
    }

    @Override
    public void registerInputReceiver(ISMARTInputReceiver receiver, int[] keyCodes) {
        if (receiver == null) {
            return;
        }
        synchronized (mReceivers) {
            mReceivers.put(receiver.asBinder(), new Registration(receiver, keyCodes));
        }
    }

    @Override
    public void unregisterInputReceiver(ISMARTInputReceiver receiver) {
        if (receiver == null) {
            return;
        }
        synchronized (mReceivers) {
            mReceivers.remove(receiver.asBinder());
        }
    }

    @Override
    public void registerOverlayWindowHolder(ISMARTOverlayWindowHolder holder) {
    }

    @Override
    public void unregisterOverlayWindowHolder(ISMARTOverlayWindowHolder holder) {
    }

    @Override
    public void addOverlay(IBinder windowToken) {
    }

    @Override
    public void removeOverlay(IBinder windowToken) {
    }

    /** The user presses the home key: a down and an up event reach each receiver that wants it. */
    public void pressHomeKey() {
        dispatchKeyEvent(KeyEvent.ACTION_DOWN);
        dispatchKeyEvent(KeyEvent.ACTION_UP);
    }

    private void dispatchKeyEvent(int action) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, KeyEvent.KEYCODE_HOME, 0);
        List<Registration> targets = new ArrayList<>();
        synchronized (mReceivers) {
            for (Registration registration : mReceivers.values()) {
                if (registration.matches(event.getKeyCode())) {
                    targets.add(registration);
                }
            }
        }
        for (Registration registration : targets) {
            try {
                registration.receiver.onInputEvent(event, 0);
            } catch (RemoteException e) {
                // in-process: never thrown
            }
        }
    }

    private static final class Registration {
        final ISMARTInputReceiver receiver;
        final int[] keyCodes;

        Registration(ISMARTInputReceiver receiver, int[] keyCodes) {
            this.receiver = receiver;
            this.keyCodes = keyCodes == null ? new int[0] : keyCodes.clone();
        }

        /** A receiver that asked for no key codes gets every key. */
        boolean matches(int keyCode) {
            if (keyCodes.length == 0) {
                return true;
            }
            for (int code : keyCodes) {
                if (code == keyCode) {
                    return true;
                }
            }
            return false;
        }
    }
}
