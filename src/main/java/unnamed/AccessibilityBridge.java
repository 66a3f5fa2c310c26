package unnamed;

import android.view.View;

/**
 * The platform accessibility delegate built for an AccessibilityDelegateWrapper.
 */
public final class AccessibilityBridge extends View.AccessibilityDelegate {
    public final AccessibilityDelegateWrapper wrapper;

    public AccessibilityBridge(AccessibilityDelegateWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
