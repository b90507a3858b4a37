package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Stand-in for Flutter's engine, which is not here: it holds the stand-in of the app's Dart side.
 */
public class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Ignores the context and starts nothing, whereas Flutter's engine starts its Dart runtime
     * here.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
