/*
 * Passes a Boolean to a Flutter MethodChannel result as a success value and returns Unit, so the
 * object can be handed to Kotlin code as a one-argument callback.
 */
package app.gateway.outbox;

import kotlin.jvm.functions.Function1;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;

/** Passes a boolean outcome on to a Flutter method call's result. */
public final class BooleanResultHandler implements Function1<Boolean, Unit> {

  /**
   * Chooses the switch branch in invoke; both branches send the same value, so any kind gives the
   * same result.
   */
  public final int kind;
  public final MethodChannel.Result channelResult;

  public BooleanResultHandler(final MethodChannel.Result channelResult, final int kind) {
    this.kind = kind;
    this.channelResult = channelResult;
  }

  @Override
  public final Unit invoke(final Boolean o) {
    // A null Boolean is passed on unchanged as the success value.
    final Boolean ok = o;
    return switch (kind) {
      case 0 -> {
        channelResult.success(ok);
        yield Unit.INSTANCE;
      }
      default -> {
        channelResult.success(ok);
        yield Unit.INSTANCE;
      }
    };
  }
}
