package csdk.gluads.tapjoy;

/**
 * Whether a Tapjoy connect is in progress, and who to tell when that changes.
 */
public class TapjoyConnectState {

    public interface Listener {
        void onTapjoyConnectingChanged(boolean connecting);
    }

    private volatile boolean mConnecting;
    private volatile Listener mListener;

    public void set(boolean connecting) {
        mConnecting = connecting;
        Listener listener = mListener;
        if (listener != null) {
            listener.onTapjoyConnectingChanged(connecting);
        }
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
