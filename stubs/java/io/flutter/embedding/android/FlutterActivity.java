package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for Flutter's activity, whose engine is not here: a blank page.
 */
public class FlutterActivity extends Activity {
}
