package app.gateway.outbox;

import android.content.ComponentName;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The OEM screens where the user lets the app start on its own, keyed by lower-case
 * Build.MANUFACTURER. Each list is tried in order; a manufacturer missing here falls through to the
 * app details screen.
 */
public final class FlavorPower {
  public static final Map<String, List<ComponentName>> autostartComponents;

  static {
    LinkedHashMap<String, List<ComponentName>> table = new LinkedHashMap<>();
    table.put("xiaomi", Arrays.asList(
        new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
    table.put("huawei", Arrays.asList(
        new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")));
    table.put("oppo", Arrays.asList(
        new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")));
    table.put("vivo", Arrays.asList(
        new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")));
    autostartComponents = Collections.unmodifiableMap(table);
  }
}
