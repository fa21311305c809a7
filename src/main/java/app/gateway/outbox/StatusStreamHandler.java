package app.gateway.outbox;

import io.flutter.plugin.common.EventChannel;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * Serves the "sms_flow/gateway_status" event channel: while Flutter listens, every status snapshot
 * the hub publishes goes to the sink (CallbackAdapter kind 0 posts it to the main looper).
 */
public final class StatusStreamHandler implements EventChannel.StreamHandler {
  public final GatewayMethodHandler owner;

  public StatusStreamHandler(GatewayMethodHandler owner) {
    this.owner = owner;
  }

  /** A new listener replaces the previous one; a refresh on IO sends the first snapshot at once. */
  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    owner.removeListener();
    CallbackAdapter listener = new CallbackAdapter(owner, 0, events);
    owner.statusListener = listener;
    GatewayStatusHub.listeners.add(listener);
    BuildersKt.launch(owner.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new StatusLoaderContinuation(owner, null, 0));
  }

  @Override
  public void onCancel(Object arguments) {
    owner.removeListener();
  }
}
