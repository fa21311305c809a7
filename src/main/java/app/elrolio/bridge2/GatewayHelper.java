package app.elrolio.bridge2;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import app.elrolio.app.MainActivity;
import app.elrolio.app.gateway.GatewayService;
import app.elrolio.full.R;
import app.gateway.outbox.GatewayStatusHub;

/**
 * Account, permission, default-SMS-role and notification helpers shared by the gateway and the
 * messaging code.
 */
public final class GatewayHelper {
    // Telephony's default SMS app gets these; all of them are needed to read, send and receive.
    public static final String[] REQUIRED_SMS_PERMISSIONS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
    };

    public static boolean hasToken(Context context) {
        return getToken(context) != null;
    }

    /**
     * The auth token that the Flutter side stores in FlutterSharedPreferences; null when absent or
     * blank.
     */
    public static String getToken(Context context) {
        String token = context.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.auth_token", null);
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        return token;
    }

    /**
     * Forgets the token and the device id, stops the gateway service and its scheduled work, and
     * publishes the new status.
     */
    public static void signOut(Context context) {
        Context appContext = context.getApplicationContext();
        appContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().remove("flutter.auth_token").remove("flutter.device_id").commit();
        appContext.stopService(new Intent(appContext, GatewayService.class));
        WorkManager workManager = WorkManager.getInstance(appContext);
        workManager.cancelUniqueWork("gateway-heartbeat");
        workManager.cancelUniqueWork("gateway-sync-periodic");
        workManager.cancelUniqueWork("gateway-outbox-reconcile");
        workManager.cancelUniqueWork("gateway-heartbeat-now");
        GatewayStatusHub.start(appContext);
    }

    // Shown when the backend rejects the token (401); a tap opens the app to sign in again.
    public static void showSignedOutNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "elrolio_account")
                .setSmallIcon(R.drawable.ic_stat_sms)
                .setContentTitle("Signed out")
                .setContentText("Sign in again to keep the SMS gateway running.")
                .setContentIntent(createMainPendingIntent(context, 2003))
                .setAutoCancel(true);
        showNotification(context, 2003, builder);
    }

    public static PendingIntent createMainPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // MainActivity hands the action and the extras to the Flutter side as "openThread".
    public static PendingIntent createThreadPendingIntent(Context context, long threadId, String address, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("OPEN_THREAD")
                .putExtra("threadId", threadId)
                .putExtra("sender", address);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Channels exist from API 26; creating an existing one again changes nothing.
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("gateway", "SMS gateway", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("elrolio_account", "Account", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
    }

    public static void showNotification(Context context, int id, NotificationCompat.Builder builder) {
        createChannels(context);
        // From API 33 posting needs the runtime permission; without it nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)) {
            return;
        }
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            Log.w("GatewayHelper", "Notification not allowed", e);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Writing the SMS and MMS providers needs the default role as well as the permissions.
    public static boolean hasSmsPermissions(Context context) {
        if (!isDefaultSmsApp(context)) {
            return false;
        }
        for (String permission : REQUIRED_SMS_PERMISSIONS) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * From API 29 the SMS role decides, when the device has it; otherwise the default SMS package
     * is compared with this one.
     */
    public static boolean isDefaultSmsApp(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                return roleManager.isRoleHeld(RoleManager.ROLE_SMS);
            }
        }
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    // The intent that asks for the SMS role; null below API 29 or when the device lacks the role.
    public static Intent defaultSmsRoleIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                return roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
            }
        }
        return null;
    }
}
