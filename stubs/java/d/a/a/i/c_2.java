package d.a.a.i;

import android.content.Context;
import android.util.TypedValue;

/**
 * Stand-in for a helper library that is not here, under the name the code calls: dp to pixels.
 */
public final class c_2 {

    public static int a(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
