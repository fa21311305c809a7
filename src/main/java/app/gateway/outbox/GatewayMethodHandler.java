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

import app.elrolio.app.MainActivity;
import app.elrolio.app.gateway.GatewayService;
import app.elrolio.app.gateway.ImmediateHeartbeatWorker;

import b5.q1_2;

import e4.Pair;
import t4.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves the "sms_flow/sms" channel. A null or unlisted method name ends in notImplemented.
 */
public final class GatewayMethodHandler implements w3.MethodCallHandler {
  public CallbackAdapter heartbeatListener;

  public final Context context;

  public final messages.RoleRequester roleRequester;

  public final ActivityLauncher launcher;

  public final w3.MethodChannel smsChannel;

  public final r2.m_2 statusChannel;

  public final g5.e_2 scope;

  public final Handler mainHandler;

  public GatewayMethodHandler(androidx.lifecycle.c0_2 messenger, Context context, MainActivity roleRequester, MainActivity launcher) {
    Intrinsics.checkNotNullParameter(messenger, "messenger");
    Intrinsics.checkNotNullParameter(roleRequester, "roleRequester");
    Intrinsics.checkNotNullParameter(launcher, "launcher");
    this.context = context;
    this.roleRequester = roleRequester;
    this.launcher = launcher;
    this.smsChannel = new w3.MethodChannel(messenger, "sms_flow/sms");
    this.statusChannel = new r2.m_2(messenger, "sms_flow/gateway_status");
    q1_2 job = b5.z_2.d();
    i5.e_2 dispatcher = b5.g0_2.a;
    this.scope = b5.z_2.b(k5.b_2.C(job, g5.o_2.a));
    // Posts go to the main looper. Kind 0 of CallbackAdapter delivers status snapshots through it.
    this.mainHandler = new Handler(Looper.getMainLooper());
    // The handler is registered last, once every field it reads has been assigned.
    this.smsChannel.setMethodCallHandler(this);
    this.statusChannel.R(new o1.StatusStreamHandler(14, this));
  }

  /**
   * When nothing is stored, the defaults are a 2000 ms interval, a burst of 1 and respecting the
   * system limit. Both "Supported" flags are always true.
   */
  public final Map getGatewayConfig() {
      Context context = this.context;
      return f4.v_2.S(new Pair[]{new Pair("sendIntervalMs", Long.valueOf(GatewayFramework.getGatewayPrefs(context).getLong("send_interval_ms", 2000L))), new Pair("sendBurst", Integer.valueOf(GatewayFramework.getGatewayPrefs(context).getInt("send_burst", 1))), new Pair("respectSystemLimit", Boolean.valueOf(GatewayFramework.getGatewayPrefs(context).getBoolean("respect_system_limit", true))), new Pair("batteryExemptionSupported", Boolean.TRUE), new Pair("serviceSupported", Boolean.TRUE)});
  }

  /**
   * With no listener set, the hub is left alone. The field ends up null in both cases.
   */
  public final void removeListener() {
    CallbackAdapter heartbeatListener = this.heartbeatListener;
    if (heartbeatListener != null) {
      g5.e_2 hubScope = GatewayStatusHub.scope;
      GatewayStatusHub.listeners.remove(heartbeatListener);
    }
    this.heartbeatListener = null;
  }

  /**
   * The flag goes to two stores: "enabled" and the Flutter key. isGatewayEnabled reads the Flutter
   * key only when "enabled" is absent, so both must be written together.
   */
  public final boolean setEnabled(boolean enabled) {
    Context context = this.context;
    Context applicationContext = context.getApplicationContext();
    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("elrolio_gateway", 0);
    Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
    sharedPreferences.edit().putBoolean("enabled", enabled).apply();
    Context applicationContext2 = context.getApplicationContext();
    SharedPreferences sharedPreferences2 = applicationContext2.getSharedPreferences("FlutterSharedPreferences", 0);
    Intrinsics.checkNotNullExpressionValue(sharedPreferences2, "getSharedPreferences(...)");
    sharedPreferences2.edit().putBoolean("flutter.foreground_service_enabled", enabled).apply();
    boolean applied;
    // Enabling returns whatever startGatewayService reports. Disabling always returns true.
    if (enabled) {
      boolean running = GatewayService.running;
      applied = GatewayFramework.startGatewayService(context);
    } else {
      boolean running = GatewayService.running;
      context.stopService(new Intent(context, GatewayService.class));
      applied = true;
    }
    // The hub is started in both directions, so status listeners see the change.
    GatewayStatusHub.start(context);
    return applied;
  }

  @Override
  public final void onMethodCall(w3.MethodCall call, w3.Result result) {
    g5.e_2 scope = this.scope;
    Context context = this.context;
    Intrinsics.checkNotNullParameter(call, "call");
    String method = call.method;
    if (method != null) {
      switch (method) {
        case "stopForegroundService": {
          setEnabled(false);
          ((v3.l_2) result).success(Boolean.TRUE);
          return;
        }
        case "manualSync": {
          GatewayTriggers.requestSync(context, "manual");
          ((v3.l_2) result).success(Boolean.TRUE);
          return;
        }
        case "isDefaultSmsApp": {
          RoleManager roleManager;
          boolean isDefault;
          // The RoleManager check applies only on API 29+ with a RoleManager available. Otherwise
          // the default SMS package is compared with this package.
          if (Build.VERSION.SDK_INT >= 29
              && (roleManager = context.getSystemService(RoleManager.class)) != null
              && io.flutter.plugin.platform.r_2.u(roleManager)) {
            isDefault = io.flutter.plugin.platform.r_2.A(roleManager);
          } else {
            isDefault = Intrinsics.areEqual(Telephony.Sms.getDefaultSmsPackage(context), context.getPackageName());
          }
          ((v3.l_2) result).success(isDefault);
          return;
        }
        case "setGatewayConfig": {
          Object sendIntervalMs = call.argument("sendIntervalMs");
          // An absent or non-numeric argument leaves the stored value unchanged. Fractions are
          // truncated, so 2.9 becomes 2.
          Number intervalNumber = sendIntervalMs instanceof Number ? (Number) sendIntervalMs : null;
          Long intervalMs = intervalNumber != null ? Long.valueOf(intervalNumber.longValue()) : null;
          Object sendBurst = call.argument("sendBurst");
          Number burstNumber = sendBurst instanceof Number ? (Number) sendBurst : null;
          Integer burst = burstNumber != null ? Integer.valueOf(burstNumber.intValue()) : null;
          // A non-Boolean value here throws ClassCastException. null skips the write.
          Boolean respect = (Boolean) call.argument("respectSystemLimit");
          SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", 0);
          Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
          SharedPreferences.Editor editor = sharedPreferences.edit();
          if (intervalMs != null) {
            // The interval is stored through bounds 250 and 600000 ms, and the burst through 1 and
            // 30.
            editor.putLong("send_interval_ms", r2.f_2.i(intervalMs.longValue(), 250L, 600000L));
          }
          if (burst != null) {
            editor.putInt("send_burst", r2.f_2.h(burst.intValue(), 1, 30));
          }
          if (respect != null) {
            editor.putBoolean("respect_system_limit", respect);
          }
          // apply updates the in-memory preferences at once, so the config sent back already holds
          // the new values.
          editor.apply();
          ChannelMessage.notifyConfigChanged(context);
          Map config = getGatewayConfig();
          ((v3.l_2) result).success(config);
          return;
        }
        case "startGateway": {
          // The ownership flag is cleared before any trigger or service starts.
          GatewayFramework.setOwnedByOtherAccount(context, false);
          GatewayTriggers.startTriggers(context);
          // The heartbeat is queued only when a token exists, always under the fixed name
          // "gateway-heartbeat-now".
          if (app.elrolio.bridge2.GatewayHelper.hasToken(context)) {
            i2.q_2 builder = new i2.q_2(ImmediateHeartbeatWorker.class, 0);
            Set set = f4.j.l0(new LinkedHashSet<>());
            i2.d_2 constraints = new i2.d_2(2, false, false, false, false, -1L, -1L, set);
            builder.c.j = constraints;
            i2.r_2 request = (i2.r_2) builder.a();
            j2.q_2.V(context).p("gateway-heartbeat-now", 2, request);
          }
          // The service starts only when the stored foreground-service flag is set. The sync
          // request and hub start happen regardless.
          if (GatewayFramework.isForegroundServiceEnabled(context)) {
            boolean running = GatewayService.running;
            GatewayFramework.startGatewayService(context);
          }
          GatewayTriggers.requestSync(context, "sign_in");
          GatewayStatusHub.start(context);
          ((v3.l_2) result).success(Boolean.TRUE);
          return;
        }
        case "isGatewayEnabled": {
          SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", 0);
          Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
          boolean enabled;
          // The gateway store wins whenever it holds the key. The Flutter key is a fallback, and
          // both default to false.
          if (sharedPreferences.contains("enabled")) {
            enabled = sharedPreferences.getBoolean("enabled", false);
          } else {
            SharedPreferences sharedPreferences2 = context.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", 0);
            Intrinsics.checkNotNullExpressionValue(sharedPreferences2, "getSharedPreferences(...)");
            enabled = sharedPreferences2.getBoolean("flutter.foreground_service_enabled", false);
          }
          ((v3.l_2) result).success(enabled);
          return;
        }
        case "setWebSyncConsent": {
          Object granted = call.argument("granted");
          Boolean yes = Boolean.TRUE;
          // Only an exact Boolean.TRUE counts. null or any other value stores false.
          boolean consent = Intrinsics.areEqual(granted, yes);
          context.getSharedPreferences("elrolio_consent", 0).edit().putBoolean("web_sync_granted", consent).apply();
          if (consent) {
            GatewayTriggers.requestSync(context, "consent");
          }
          GatewayStatusHub.start(context);
          ((v3.l_2) result).success(yes);
          return;
        }
        case "setGatewaySubscriptionId": {
          Object body = call.argument("subscriptionId");
          Number subscriptionNumber = body instanceof Number ? (Number) body : null;
          Integer subscriptionId = subscriptionNumber != null ? Integer.valueOf(subscriptionNumber.intValue()) : null;
          SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", 0);
          Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
          SharedPreferences.Editor editor = sharedPreferences.edit();
          // null or -1 removes the entry. getGatewaySubscriptionId maps a missing entry back to -1
          // and then to null.
          if (subscriptionId != null && subscriptionId.intValue() != -1) {
            editor.putInt("subscription_id", subscriptionId);
          } else {
            editor.remove("subscription_id");
          }
          editor.apply();
          GatewayStatusHub.start(context);
          ((v3.l_2) result).success(Boolean.TRUE);
          return;
        }
        case "setGatewayEnabled": {
          // The method name is "setGatewayEnabled" here, so only the "enabled" argument decides.
          Boolean enabled = setEnabled(method.equals("startForegroundService") || Intrinsics.areEqual(call.argument("enabled"), Boolean.TRUE));
          ((v3.l_2) result).success(enabled);
          return;
        }
        case "requestIgnoreBatteryOptimizations": {
          ActivityLauncher launcher = this.launcher;
          Object components = FlavorPower.autostartComponents;
          PowerManager powerManager = context.getSystemService(PowerManager.class);
          Intent intent;
          // A missing PowerManager counts as already exempt, and the call answers true without
          // prompting.
          if (powerManager == null ? true : powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
            intent = null;
          } else {
            intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                Uri.parse("package:" + context.getPackageName()));
          }
          if (intent == null) {
            ((v3.l_2) result).success(Boolean.TRUE);
            return;
          }
          v3.l_2 reply = (v3.l_2) result;
          // When a launch starts, the reply is left to successHandler. false is sent only if both
          // screens fail to launch.
          g1.LaunchResultCallback successHandler = new g1.LaunchResultCallback(reply, 2, this);
          MainActivity activity = (MainActivity) launcher;
          // Fall back to the general battery settings screen if the direct request can't be shown
          if (activity.startActivityWithCallback(intent, successHandler)
              || activity.startActivityWithCallback(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"), successHandler)) {
            return;
          }
          reply.success(Boolean.FALSE);
          return;
        }
        case "openOemAutostartSettings": {
          Object components = FlavorPower.autostartComponents;
          String manufacturer = Build.MANUFACTURER;
          Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
          // Locale.ROOT keeps the table lookup independent of the device language.
          String key = manufacturer.toLowerCase(Locale.ROOT);
          Intrinsics.checkNotNullExpressionValue(key, "toLowerCase(...)");
          Object table = FlavorPower.autostartComponents;
          List list = (List) ((Map) table).get(key);
          if (list == null) {
            // No exact match: use the first entry whose key occurs in the manufacturer name
            Iterator entries = ((Map) table).entrySet().iterator();
            Map.Entry entry = null;
            while (entries.hasNext()) {
              Map.Entry candidate = (Map.Entry) entries.next();
              if (z4.e_2.a0(key, (CharSequence) candidate.getKey(), false)) {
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
              // With no matching entry the list is empty, and the loop below goes straight to the
              // app details screen.
              list = f4.EmptyList.INSTANCE;
            }
          }
          Object opened;
          Iterator iterator = list.iterator();
          // Components are tried in table order, and the first that starts answers "oem". Only
          // ActivityNotFoundException and SecurityException move on to the next one.
          while (true) {
            if (!iterator.hasNext()) {
              try {
                // The app details screen is the last resort. Any failure here answers "none".
                context.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + context.getPackageName())).addFlags(268435456));
                opened = "app_details";
              } catch (Exception e) {
                Log.e("FlavorPower", "No settings screen could be opened");
                opened = "none";
              }
              break;
            }
            ComponentName component = (ComponentName) iterator.next();
            Intent intent = new Intent().setComponent(component).addFlags(268435456);
            Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
            try {
              context.startActivity(intent);
              opened = "oem";
            } catch (ActivityNotFoundException | SecurityException e) {
              continue;
            }
            break;
          }
          ((v3.l_2) result).success(opened);
          return;
        }
        case "getGatewaySubscriptionId": {
          SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("elrolio_gateway", 0);
          Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
          // -1 stands for "unset" and is reported as null.
          int stored = sharedPreferences.getInt("subscription_id", -1);
          Integer subscriptionId = stored;
          Integer reported = stored != -1 ? subscriptionId : null;
          ((v3.l_2) result).success(reported);
          return;
        }
        case "getWebSyncConsent": {
          // Consent defaults to true when it has never been stored.
          Boolean granted = context.getSharedPreferences("elrolio_consent", 0).getBoolean("web_sync_granted", true);
          ((v3.l_2) result).success(granted);
          return;
        }
        case "getGatewayConfig": {
          Map config = getGatewayConfig();
          ((v3.l_2) result).success(config);
          return;
        }
        case "resumeGateway": {
          boolean running = GatewayService.running;
          // Resuming also requests a sync, which pausing does not.
          GatewayFramework.setPaused(context, false);
          GatewayTriggers.requestSync(context, "resume");
          ((v3.l_2) result).success(Boolean.TRUE);
          return;
        }
        case "getApiBaseUrl":
          ((v3.l_2) result).success("https://gateway.example/api");
          return;
        case "startForegroundService": {
          // The method name matches here, so this always enables.
          Boolean enabled = setEnabled(method.equals("startForegroundService") || Intrinsics.areEqual(call.argument("enabled"), Boolean.TRUE));
          ((v3.l_2) result).success(enabled);
          return;
        }
        case "getGatewayStatus": {
          // The reply comes later from the coroutine, and this returns at once.
          b5.z_2.o(scope, null, new app.elrolio.contacts.StatusReplyTask((v3.l_2) result, this, null, 15), 3);
          return;
        }
        case "pauseGateway": {
          boolean running = GatewayService.running;
          GatewayFramework.setPaused(context, true);
          ((v3.l_2) result).success(Boolean.TRUE);
          return;
        }
        case "requestDefaultSms": {
          messages.RoleRequester requester = this.roleRequester;
          BooleanResultHandler handler = new BooleanResultHandler((v3.l_2) result, 0);
          ((MainActivity) requester).requestDefaultSmsRole(handler);
          return;
        }
        case "sendSms": {
          String to = (String) call.argument("to");
          // A null recipient or message becomes "" before validation. Invalid input gets
          // INVALID_ARGUMENT, and no send task starts.
          String phone = z4.e_2.o0(to == null ? "" : to).toString();
          String message = (String) call.argument("message");
          if (message == null) {
            message = "";
          }
          if (phone.length() == 0 || z4.e_2.g0(message)) {
            ((v3.l_2) result).error("INVALID_ARGUMENT", "to and message are required", null);
            return;
          }
          // The reply is sent by the task once the send finishes.
          b5.z_2.o(scope, null, new e1.SendSmsTask(this, (v3.l_2) result, phone, message, null), 3);
          return;
        }
        case "isIgnoringBatteryOptimizations": {
          PowerManager powerManager = context.getSystemService(PowerManager.class);
          // This matches the request path: a missing PowerManager reports true.
          Boolean ignoring = powerManager == null ? true
              : powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
          ((v3.l_2) result).success(ignoring);
          return;
        }
        case "signOut": {
          app.elrolio.bridge2.GatewayHelper.signOut(context);
          ((v3.l_2) result).success(Boolean.TRUE);
          return;
        }
        default:
          break;
      }
    }
    ((v3.l_2) result).notImplemented();
  }
}
