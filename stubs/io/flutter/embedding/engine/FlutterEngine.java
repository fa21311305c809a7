// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine (outside code,
// not part of this project). There is no Dart VM here: the engine only holds the DartExecutor,
// where whoever plays the Dart side (a test, or the example) talks to the channels.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
