/*
 * At process start, builds a Flutter engine and gives the ApiClient singleton a method channel on
 * that engine's Dart executor. Native pages can then make channel calls from their first onCreate,
 * because Application.onCreate runs before any activity is created.
 */
package com.weldeza.tao_ke;

import android.app.Application;

import com.weldeza.tao_ke.common.channel.ApiClient;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * Starts the Flutter engine that serves the app's data and hands its method channel to ApiClient.
 */
public class TaoKeApplication extends Application {

    private static final String CHANNEL = "com.weldeza.tao_ke/api";

    @Override
    public void onCreate() {
        super.onCreate();
        FlutterEngine engine = new FlutterEngine(this);
        ApiClient.getInstance().setChannel(new MethodChannel(engine.getDartExecutor(), CHANNEL));
    }
}
