/*
 * Connects the Flutter method channel "sms_flow/sms" and the event channel
 * "sms_flow/gateway_status" to the native gateway. onMethodCall maps each method name to some mix
 * of preference writes, service start or stop, sync requests, role and battery checks, or activity
 * launches, and then answers the Result. The constructor registers this object as the method
 * handler and a StatusStreamHandler for the stream, so both channels dispatch as soon as it
 * returns. getGatewayStatus and sendSms run as coroutines in scope and reply later. Status events
 * reach Flutter through mainHandler.
 */
package app.gateway.outbox;

import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Telephony;
import android.util.Log;

import app.elrolio.app.gateway.GatewayService;
import app.elrolio.app.gateway.ImmediateHeartbeatWorker;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class GatewayMethodHandler implements MethodChannel.MethodCallHandler {
  /**
   * Null means there is nothing to remove. removeListener takes this listener out of
   * GatewayStatusHub.listeners and then resets the field to null.
   */
  public CallbackAdapter statusListener;

  public final Context context;

  /**
   * Used only by requestDefaultSms, which hands it a handler that answers the Flutter call.
   */
  public final messages.RoleRequester roleRequester;

  /**
   * Used by requestIgnoreBatteryOptimizations to start settings screens with a callback. Its
   * boolean return says whether a launch started.
   */
  public final ActivityLauncher launcher;

  public final MethodChannel smsChannel;

  public final EventChannel statusChannel;

  public final CoroutineScope scope;

  public final Handler mainHandler;

  public GatewayMethodHandler(BinaryMessenger messenger, Context context, messages.RoleRequester roleRequester, ActivityLauncher launcher) {
    Intrinsics.checkNotNullParameter(messenger, "messenger");
    Intrinsics.checkNotNullParameter(roleRequester, "roleRequester");
    Intrinsics.checkNotNullParameter(launcher, "launcher");
    this.context = context;
    this.roleRequester = roleRequester;
    this.launcher = launcher;
    this.smsChannel = new MethodChannel(messenger, "sms_flow/sms");
    this.statusChannel = new EventChannel(messenger, "sms_flow/gateway_status");
    // Because the job is a SupervisorJob, a child coroutine that fails does not cancel the scope
    // or its siblings. Every launched child runs on the main dispatcher.
    CompletableJob job = SupervisorKt.SupervisorJob(null);
    this.scope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getMain()));
    // CallbackAdapter kind 0 posts sink.success through this handler, so status events are
    // delivered on the main thread.
    this.mainHandler = new Handler(Looper.getMainLooper());
    // From this point the channels dispatch to this object, so every field above must already be
    // assigned.
    this.smsChannel.setMethodCallHandler(this);
    this.statusChannel.setStreamHandler(new StatusStreamHandler(this));
  }

  /**
   * Reads three settings through DeviceGateway.getGatewayPrefs, each with a default, and adds two
   * capability flags that are always TRUE. With nothing stored the reply is sendIntervalMs 2000,
   * sendBurst 1, respectSystemLimit true, batteryExemptionSupported true and serviceSupported
   * true.
   */
  public final Map getGatewayConfig() {
      Context context = this.context;
      return MapsKt.mapOf(new Pair[]{new Pair("sendIntervalMs", Long.valueOf(DeviceGateway.getGatewayPrefs(context).getLong("send_interval_ms", 2000L))), new Pair("sendBurst", Integer.valueOf(DeviceGateway.getGatewayPrefs(context).getInt("send_burst", 1))), new Pair("respectSystemLimit", Boolean.valueOf(DeviceGateway.getGatewayPrefs(context).getBoolean("respect_system_limit", true))), new Pair("batteryExemptionSupported", Boolean.TRUE), new Pair("serviceSupported", Boolean.TRUE)});
  }

  /**
   * Calling it twice is harmless: the second call finds null and only clears the field again.
   */
  public final void removeListener() {
    CallbackAdapter statusListener = this.statusListener;
    if (statusListener != null) {
      GatewayStatusHub.listeners.remove(statusListener);
    }
    this.statusListener = null;
  }

  /**
   * Writes the flag to two stores: "enabled" in "elrolio_gateway", and the Flutter-side key in
   * "FlutterSharedPreferences". isGatewayEnabled can therefore fall back from one to the other.
   * Enabling returns what startGatewayService reports. Disabling always returns true.
   */
  public final boolean setEnabled(boolean enabled) {
    Context context = this.context;
    Context applicationContext = context.getApplicationContext();
    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
    Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
    // apply writes to disk asynchronously, but the in-memory value changes at once, so later reads
    // in this process see it.
    sharedPreferences.edit().putBoolean("enabled", enabled).apply();
    Context applicationContext2 = context.getApplicationContext();
    SharedPreferences sharedPreferences2 = applicationContext2.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    Intrinsics.checkNotNullExpressionValue(sharedPreferences2, "getSharedPreferences(...)");
    // Keys in "FlutterSharedPreferences" carry the "flutter." prefix that the Flutter
    // shared_preferences store uses, so Dart code reading foreground_service_enabled sees this
    // value.
    sharedPreferences2.edit().putBoolean("flutter.foreground_service_enabled", enabled).apply();
    boolean applied;
    if (enabled) {
      applied = DeviceGateway.startGatewayService(context);
    } else {
      // The result of stopService is ignored. Disabling reports success whether or not the service
      // was running.
      context.stopService(new Intent(context, GatewayService.class));
      applied = true;
    }
    // Runs after both enabling and disabling, so status listeners see the new state.
    GatewayStatusHub.start(context);
    return applied;
  }

  @Override
  public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
    CoroutineScope scope = this.scope;
    Context context = this.context;
    Intrinsics.checkNotNullParameter(call, "call");
    String method = call.method;
    if (method != null) {
      switch (method) {
        case "stopForegroundService": {
          // The return value of setEnabled(false) is discarded; the reply is always TRUE.
          setEnabled(false);
          result.success(Boolean.TRUE);
          return;
        }
        case "manualSync": {
          GatewayTriggers.requestSync(context, "manual");
          result.success(Boolean.TRUE);
          return;
        }
        case "isDefaultSmsApp": {
          RoleManager roleManager;
          boolean isDefault;
          // On Android Q and later, the SMS role answers the question. If RoleManager is missing
          // or the role is unavailable, the code compares the default SMS package with this app's
          // package name. roleManager is only assigned once the SDK check passes.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              && (roleManager = context.getSystemService(RoleManager.class)) != null
              && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
            isDefault = roleManager.isRoleHeld(RoleManager.ROLE_SMS);
          } else {
            isDefault = Intrinsics.areEqual(Telephony.Sms.getDefaultSmsPackage(context), context.getPackageName());
          }
          result.success(isDefault);
          return;
        }
        case "setGatewayConfig": {
          Object sendIntervalMs = call.argument("sendIntervalMs");
          // A missing or non-Number argument leaves the stored value unchanged. A Number is
          // truncated, so 1500.7 becomes 1500.
          Number intervalNumber = sendIntervalMs instanceof Number ? (Number) sendIntervalMs : null;
          Long intervalMs = intervalNumber != null ? Long.valueOf(intervalNumber.longValue()) : null;
          Object sendBurst = call.argument("sendBurst");
          Number burstNumber = sendBurst instanceof Number ? (Number) sendBurst : null;
          Integer burst = burstNumber != null ? Integer.valueOf(burstNumber.intValue()) : null;
          // Must be a Boolean or absent, because the cast fails on any other type. Null keeps the
          // stored value.
          Boolean respect = (Boolean) call.argument("respectSystemLimit");
          SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
          Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
          SharedPreferences.Editor editor = sharedPreferences.edit();
          if (intervalMs != null) {
            // The interval is clamped to between 250 ms and 10 minutes. For example, 100 is stored
            // as 250 and 1000000 as 600000.
            editor.putLong("send_interval_ms", RangesKt.coerceIn(intervalMs.longValue(), 250L, 600000L));
          }
          if (burst != null) {
            // The burst is clamped to between 1 and 30. For example, 0 is stored as 1 and 50 as
            // 30.
            editor.putInt("send_burst", RangesKt.coerceIn(burst.intValue(), 1, 30));
          }
          if (respect != null) {
            editor.putBoolean("respect_system_limit", respect);
          }
          editor.apply();
          // Runs after the edit is applied, so the sender reloads limits that already hold the
          // clamped values. The reply is the config as read back afterwards.
          GatewaySender.reloadRateLimit(context);
          Map config = getGatewayConfig();
          result.success(config);
          return;
        }
        case "startGateway": {
          // The ownership flag is cleared before anything starts, and the triggers start even
          // without a token.
          DeviceGateway.setOwnedByOtherAccount(context, false);
          GatewayTriggers.startTriggers(context);
          // The immediate heartbeat is queued only when a token is present.
          if (app.elrolio.bridge2.GatewayHelper.hasToken(context)) {
            OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ImmediateHeartbeatWorker.class);
            Set set = CollectionsKt.toSet(new LinkedHashSet<Constraints.ContentUriTrigger>());
            // Only a connected network is required. Charging, idle, battery and storage
            // constraints are off, and there are no content URI triggers.
            Constraints constraints = new Constraints(NetworkType.CONNECTED, false, false, false, false, -1L, -1L, set);
            builder.setConstraints(constraints);
            OneTimeWorkRequest request = builder.build();
            // With KEEP, a pending or running "gateway-heartbeat-now" job makes WorkManager drop
            // this request. Repeated startGateway calls therefore queue at most one heartbeat.
            WorkManager.getInstance(context).enqueueUniqueWork("gateway-heartbeat-now", ExistingWorkPolicy.KEEP, request);
          }
          // The service is started only if the foreground flag is on, and its return value is
          // ignored.
          if (DeviceGateway.isForegroundServiceEnabled(context)) {
            DeviceGateway.startGatewayService(context);
          }
          GatewayTriggers.requestSync(context, "sign_in");
          GatewayStatusHub.start(context);
          result.success(Boolean.TRUE);
          return;
        }
        case "isGatewayEnabled": {
          SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
          Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
          boolean enabled;
          // The native "enabled" key wins whenever it exists, even when it is false. The Flutter
          // flag is read only if that key was never written, and the answer is false when neither
          // exists.
          if (sharedPreferences.contains("enabled")) {
            enabled = sharedPreferences.getBoolean("enabled", false);
          } else {
            SharedPreferences sharedPreferences2 = context.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            Intrinsics.checkNotNullExpressionValue(sharedPreferences2, "getSharedPreferences(...)");
            enabled = sharedPreferences2.getBoolean("flutter.foreground_service_enabled", false);
          }
          result.success(enabled);
          return;
        }
        case "setWebSyncConsent": {
          Object granted = call.argument("granted");
          Boolean yes = Boolean.TRUE;
          // Only an exact Boolean.TRUE grants consent. Null, an absent argument or the string
          // "true" all store false.
          boolean consent = Intrinsics.areEqual(granted, yes);
          context.getSharedPreferences("elrolio_consent", Context.MODE_PRIVATE).edit().putBoolean("web_sync_granted", consent).apply();
          if (consent) {
            // A sync is requested only on grant; the reply is TRUE either way.
            GatewayTriggers.requestSync(context, "consent");
          }
          GatewayStatusHub.start(context);
          result.success(yes);
          return;
        }
        case "setGatewaySubscriptionId": {
          Object rawSubscriptionId = call.argument("subscriptionId");
          Number subscriptionNumber = rawSubscriptionId instanceof Number ? (Number) rawSubscriptionId : null;
          Integer subscriptionId = subscriptionNumber != null ? Integer.valueOf(subscriptionNumber.intValue()) : null;
          SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
          Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
          SharedPreferences.Editor editor = sharedPreferences.edit();
          // -1, a missing value or a non-Number removes the key instead of storing it. -1 is
          // therefore never stored, and getGatewaySubscriptionId uses it as its "none" default.
          if (subscriptionId != null && subscriptionId.intValue() != -1) {
            editor.putInt("subscription_id", subscriptionId);
          } else {
            editor.remove("subscription_id");
          }
          editor.apply();
          GatewayStatusHub.start(context);
          result.success(Boolean.TRUE);
          return;
        }
        case "setGatewayEnabled": {
          // In this case the method name is "setGatewayEnabled", so the value depends only on
          // whether "enabled" equals Boolean.TRUE. Anything else disables the gateway.
          Boolean enabled = setEnabled(method.equals("startForegroundService") || Intrinsics.areEqual(call.argument("enabled"), Boolean.TRUE));
          result.success(enabled);
          return;
        }
        case "requestIgnoreBatteryOptimizations": {
          ActivityLauncher launcher = this.launcher;
          PowerManager powerManager = context.getSystemService(PowerManager.class);
          Intent intent;
          // A missing PowerManager counts as already exempt. In that case no screen is launched
          // and the reply is TRUE.
          if (powerManager == null ? true : powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            intent = null;
          } else {
            intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                Uri.parse("package:" + context.getPackageName()));
          }
          if (intent == null) {
            result.success(Boolean.TRUE);
            return;
          }
          MethodChannel.Result reply = result;
          // When a launch starts, the reply is left to successHandler, which receives the result
          // and this handler.
          g1.LaunchResultCallback successHandler = new g1.LaunchResultCallback(reply, this);
          // Fall back to the general battery settings screen if the direct request can't be shown
          if (launcher.startActivityWithCallback(intent, successHandler)
              || launcher.startActivityWithCallback(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"), successHandler)) {
            return;
          }
          // Reached only when neither screen could be launched.
          reply.success(Boolean.FALSE);
          return;
        }
        case "openOemAutostartSettings": {
          String manufacturer = Build.MANUFACTURER;
          Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
          // Locale.ROOT keeps the lowercasing independent of the device language. For example,
          // "Xiaomi" becomes "xiaomi" under any locale.
          String key = manufacturer.toLowerCase(Locale.ROOT);
          Intrinsics.checkNotNullExpressionValue(key, "toLowerCase(...)");
          Map<String, List<ComponentName>> table = FlavorPower.autostartComponents;
          List list = table.get(key);
          if (list == null) {
            // No exact match: use the first entry whose key occurs in the manufacturer name
            Iterator entries = table.entrySet().iterator();
            Map.Entry entry = null;
            while (entries.hasNext()) {
              Map.Entry candidate = (Map.Entry) entries.next();
              // The match is case-sensitive, and the map's iteration order decides which key wins
              // when several occur in the name. For example, a key "foo" matches the name "foobar
              // inc".
              if (StringsKt.contains(key, (CharSequence) candidate.getKey(), false)) {
                entry = candidate;
                break;
              }
            }
            if (entry != null) {
              list = (List) entry.getValue();
            } else {
              list = null;
            }
            if (list == null) {
              // With no match, the list is empty and the loop goes straight to the app details
              // fallback.
              list = Collections.emptyList();
            }
          }
          Object opened;
          // Components are tried in list order. The first one that starts gives "oem".
          // ActivityNotFoundException or SecurityException moves on to the next. Once the list is
          // exhausted, the app details screen gives "app_details", or "none" if starting it
          // throws.
          Iterator iterator = list.iterator();
          while (true) {
            if (!iterator.hasNext()) {
              try {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity,
                // and starting an activity from a non-Activity context requires a new task.
                context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                opened = "app_details";
              } catch (Exception e) {
                Log.e("FlavorPower", "No settings screen could be opened");
                opened = "none";
              }
              break;
            }
            ComponentName component = (ComponentName) iterator.next();
            Intent intent = new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
            try {
              context.startActivity(intent);
              opened = "oem";
            } catch (ActivityNotFoundException | SecurityException e) {
              continue;
            }
            break;
          }
          result.success(opened);
          return;
        }
        case "getGatewaySubscriptionId": {
          SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", Context.MODE_PRIVATE);
          Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
          int stored = sharedPreferences.getInt("subscription_id", -1);
          Integer subscriptionId = stored;
          // The -1 default means nothing is stored, and it is reported to Flutter as null.
          Integer reported = stored != -1 ? subscriptionId : null;
          result.success(reported);
          return;
        }
        case "getWebSyncConsent": {
          // Consent counts as granted until setWebSyncConsent has stored a value.
          Boolean granted = context.getSharedPreferences("elrolio_consent", Context.MODE_PRIVATE).getBoolean("web_sync_granted", true);
          result.success(granted);
          return;
        }
        case "getGatewayConfig": {
          Map config = getGatewayConfig();
          result.success(config);
          return;
        }
        case "resumeGateway": {
          // Resuming also requests a sync, tagged "resume". Pausing requests none.
          DeviceGateway.setPaused(context, false);
          GatewayTriggers.requestSync(context, "resume");
          result.success(Boolean.TRUE);
          return;
        }
        case "getApiBaseUrl":
          // The reply is a fixed string; no preference or config is read.
          result.success("https://gateway.example/api");
          return;
        case "startForegroundService": {
          // The method name matches here, so setEnabled always receives true and the "enabled"
          // argument is never read.
          Boolean enabled = setEnabled(method.equals("startForegroundService") || Intrinsics.areEqual(call.argument("enabled"), Boolean.TRUE));
          result.success(enabled);
          return;
        }
        case "getGatewayStatus": {
          // Returns before the coroutine runs. The reply comes from the launched task, which holds
          // result and this handler.
          BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new app.elrolio.contacts.TaskSuspendLambda(result, this, 15));
          return;
        }
        case "pauseGateway": {
          DeviceGateway.setPaused(context, true);
          result.success(Boolean.TRUE);
          return;
        }
        case "requestDefaultSms": {
          messages.RoleRequester requester = this.roleRequester;
          BooleanResultHandler handler = new BooleanResultHandler(result, 0);
          // The reply is left to the handler, which receives result.
          requester.requestDefaultSmsRole(handler);
          return;
        }
        case "sendSms": {
          String to = (String) call.argument("to");
          // Only the recipient is trimmed; the message is sent as given. For example, " 123 "
          // becomes "123", and a message of only spaces is rejected.
          String phone = StringsKt.trim(to == null ? "" : to).toString();
          String message = (String) call.argument("message");
          if (message == null) {
            message = "";
          }
          if (phone.length() == 0 || StringsKt.isBlank(message)) {
            result.error("INVALID_ARGUMENT", "to and message are required", null);
            return;
          }
          // Returns straight away; the launched task holds result and answers once it finishes.
          BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new e1.SendSmsTask(this, result, phone, message));
          return;
        }
        case "isIgnoringBatteryOptimizations": {
          PowerManager powerManager = context.getSystemService(PowerManager.class);
          // A missing PowerManager reports true, matching the check in
          // requestIgnoreBatteryOptimizations.
          Boolean ignoring = powerManager == null ? true
              : powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
          result.success(ignoring);
          return;
        }
        case "signOut": {
          app.elrolio.bridge2.GatewayHelper.signOut(context);
          // The reply is always TRUE, whatever signOut did.
          result.success(Boolean.TRUE);
          return;
        }
        default:
          break;
      }
    }
    // Reached for a null method name and for any name that hit the default branch.
    result.notImplemented();
  }
}
