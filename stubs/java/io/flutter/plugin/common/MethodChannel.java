package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Stand-in for Flutter's MethodChannel, whose engine is not here: it hands each call to the
 * stand-in of the app's Dart side.
 */
public class MethodChannel {

    private final DartExecutor messenger;

    /**
     * Ignores the name, which Flutter uses to route calls, and the arguments bypass any codec.
     */
    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.invoke(method, arguments, callback);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
