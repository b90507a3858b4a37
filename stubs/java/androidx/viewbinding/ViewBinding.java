package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for androidx.viewbinding, which is not served here: PermissionX's dialog binding
 * implements it.
 */
public interface ViewBinding {
    View getRoot();
}
