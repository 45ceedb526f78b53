// Stand-in for the device's "SMARTInputFilter" system service (the binder that
// context.getSystemService("SMARTInputFilter") returns on the device). It runs in-process: it
// keeps the registered input receivers, overlay window holders and overlay window tokens, and a
// test or run delivers input events to the receivers with dispatchInputEvent/dispatchKeyEvent/
// pressHomeKey. Making getSystemService return getInstance() is left to the host (e.g. a shadow).
package android.os;

import android.view.ISMARTInputReceiver;
import android.view.InputEvent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SMARTInputFilterService extends ISMARTInputFilter.Stub {

    /** The name the service is registered under. */
    public static final String SERVICE_NAME = "SMARTInputFilter";

    private static SMARTInputFilterService sInstance;

    /** Registered receivers, keyed by their binder, with the key codes they asked for. */
    private final Map<IBinder, Registration> mReceivers = new LinkedHashMap<>();
    private final Set<IBinder> mOverlayWindowHolders = new LinkedHashSet<>();
    private final Set<IBinder> mOverlays = new LinkedHashSet<>();

    public SMARTInputFilterService() {
    }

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
        if (holder == null) {
            return;
        }
        synchronized (mOverlayWindowHolders) {
            mOverlayWindowHolders.add(holder.asBinder());
        }
    }

    @Override
    public void unregisterOverlayWindowHolder(ISMARTOverlayWindowHolder holder) {
        if (holder == null) {
            return;
        }
        synchronized (mOverlayWindowHolders) {
            mOverlayWindowHolders.remove(holder.asBinder());
        }
    }

    @Override
    public void addOverlay(IBinder windowToken) {
        if (windowToken == null) {
            return;
        }
        synchronized (mOverlays) {
            mOverlays.add(windowToken);
        }
    }

    @Override
    public void removeOverlay(IBinder windowToken) {
        synchronized (mOverlays) {
            mOverlays.remove(windowToken);
        }
    }

    /**
     * Hands the event to every registered receiver whose key codes match it (a receiver without
     * key codes gets every event; a receiver with key codes gets only key events with one of
     * them). Receivers are called on the calling thread. Returns how many receivers got it.
     */
    public int dispatchInputEvent(InputEvent event, int policyFlags) {
        List<Registration> targets = new ArrayList<>();
        synchronized (mReceivers) {
            for (Registration registration : mReceivers.values()) {
                if (registration.matches(event)) {
                    targets.add(registration);
                }
            }
        }
        int delivered = 0;
        for (Registration registration : targets) {
            try {
                registration.receiver.onInputEvent(event, policyFlags);
                delivered++;
            } catch (RemoteException e) {
                // A receiver that went away is skipped.
            }
        }
        return delivered;
    }

    /** Dispatches one key event with the given action and key code. */
    public int dispatchKeyEvent(int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        return dispatchInputEvent(new KeyEvent(now, now, action, keyCode, 0), 0);
    }

    /** A home key press: a KEYCODE_HOME down event followed by the up event. */
    public int pressHomeKey() {
        int down = dispatchKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME);
        int up = dispatchKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME);
        return Math.max(down, up);
    }

    /** Binders of the registered input receivers, in registration order. */
    public List<IBinder> getInputReceivers() {
        synchronized (mReceivers) {
            return new ArrayList<>(mReceivers.keySet());
        }
    }

    /** Binders of the registered overlay window holders, in registration order. */
    public List<IBinder> getOverlayWindowHolders() {
        synchronized (mOverlayWindowHolders) {
            return new ArrayList<>(mOverlayWindowHolders);
        }
    }

    /** Window tokens of the tracked overlay windows, in the order they were added. */
    public List<IBinder> getOverlays() {
        synchronized (mOverlays) {
            return new ArrayList<>(mOverlays);
        }
    }

    private static final class Registration {
        final ISMARTInputReceiver receiver;
        final int[] keyCodes;

        Registration(ISMARTInputReceiver receiver, int[] keyCodes) {
            this.receiver = receiver;
            this.keyCodes = keyCodes == null ? new int[0] : keyCodes.clone();
        }

        boolean matches(InputEvent event) {
            if (keyCodes.length == 0) {
                return true;
            }
            if (!(event instanceof KeyEvent)) {
                return false;
            }
            int keyCode = ((KeyEvent) event).getKeyCode();
            for (int code : keyCodes) {
                if (code == keyCode) {
                    return true;
                }
            }
            return false;
        }
    }
}
