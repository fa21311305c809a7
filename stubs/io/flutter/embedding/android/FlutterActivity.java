// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity (outside code,
// not part of this project): an Activity that creates a FlutterEngine in onCreate and hands it to
// configureFlutterEngine, where the app registers its channels. No Flutter view is shown.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Called once from onCreate with the new engine; the real one registers plugins here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * The engine created in onCreate (null before it). Public here, unlike Flutter's, so a test or
     * the example can reach the DartExecutor.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
