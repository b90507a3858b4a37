/*
 * A FlutterActivity that native code opens through jump, passing the Flutter route to show in an
 * intent extra.
 */
package com.weldeza.tao_ke.pages.fluttercontainer;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Shows one route of the app's Flutter pages.
 */
public class FlutterContainerPage extends FlutterActivity {

    /**
     * The extra key that jump writes and that tests read back from started intents.
     */
    public static final String ROUTE = "route";

    public static void jump(Context context, String route) {
        context.startActivity(new Intent(context, FlutterContainerPage.class).putExtra(ROUTE, route));
    }
}
