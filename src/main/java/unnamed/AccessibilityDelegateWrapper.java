/*
 * Bundles an accessibility delegate with a bridge built for this wrapper, plus one shared plain
 * default delegate.
 */
package unnamed;

import android.view.View;

public final class AccessibilityDelegateWrapper {
    public static final View.AccessibilityDelegate DEFAULT_DELEGATE = new View.AccessibilityDelegate();

    // remember the current delegate
    public final View.AccessibilityDelegate delegate;
    public final AccessibilityBridge bridge;

    public AccessibilityDelegateWrapper(View.AccessibilityDelegate accessibilityDelegate) {
        this.delegate = accessibilityDelegate;
        // delegate is assigned before the bridge receives this.
        this.bridge = new AccessibilityBridge(this);
    }
}
