package signin;

import android.app.Activity;

/**
 * Stand-in for the Taobao account sign-in service, which is not here: it grants each
 * authorization at once.
 */
public final class TaobaoSignIn {

    public static void authorize(Activity activity, int requestCode, Runnable onAuthorized) {
        onAuthorized.run();
    }
}
