package g1;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.gateway.outbox.GatewayMethodHandler;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers "requestIgnoreBatteryOptimizations" once the battery settings screen returns: whether the
 * app is now exempt. The screen's result code says nothing, so the PowerManager is asked again.
 */
public final class LaunchResultCallback {
  public final MethodChannel.Result reply;

  public final GatewayMethodHandler owner;

  public LaunchResultCallback(MethodChannel.Result reply, GatewayMethodHandler owner) {
    this.reply = reply;
    this.owner = owner;
  }

  public final void onResult(int resultCode, Intent data) {
    Context context = owner.context;
    PowerManager powerManager = context.getSystemService(PowerManager.class);
    // As in isIgnoringBatteryOptimizations, a missing PowerManager reports true.
    reply.success(powerManager == null ? true : powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
  }
}
