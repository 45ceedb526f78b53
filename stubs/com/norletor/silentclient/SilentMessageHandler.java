// Stand-in for the device's sign-in service client: receives the service's answers (errors) for
// a sign-in / sign-out request and hands them to the app's listener.
package com.norletor.silentclient;

public class SilentMessageHandler {

    public interface Listener {
        void onError(String errorCode, String errorMessage, String traceId);
    }

    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * An error answer from the service; called on the caller's thread. Returns false when no
     * listener is set.
     */
    public boolean deliverError(String errorCode, String errorMessage, String traceId) {
        Listener current = listener;
        if (current == null) {
            return false;
        }
        current.onError(errorCode, errorMessage, traceId);
        return true;
    }
}
