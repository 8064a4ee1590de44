package csdk.gluads.impl;

import csdk.gluads.IAdvertisingListener;

/**
 * What a destroyed QueuingAdvertising hands on to: it loads and reports nothing.
 */
public class DestroyedAdvertising extends DummyAdvertising {
    @Override
    public void setAdvertisingListener(IAdvertisingListener listener) {
    }
}
