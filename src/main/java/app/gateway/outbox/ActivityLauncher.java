package app.gateway.outbox;

import android.content.Intent;

/** Starts a screen for a result; MainActivity implements it. */
public interface ActivityLauncher {
  /**
   * Starts the intent; callback is told once when the screen returns. false when it can't be
   * started (ActivityNotFoundException or SecurityException), and then the callback is never told.
   */
  boolean startActivityWithCallback(Intent intent, g1.LaunchResultCallback callback);
}
