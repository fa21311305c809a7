/*
 * Receives a send result, with its context and engine, and delivery reports per engine.
 */
package app.send.callback;

import android.content.Context;

import binder.EngineResult;

import sms.SmsSender;

public interface SendCallback {
    void onSendResult(Context context, EngineResult result, SmsSender engine);

    void onDeliveryReport(SmsSender engine);
}
