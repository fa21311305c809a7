/*
 * Resolves a phone address to a contact display name through the contacts PhoneLookup provider.
 * Results are kept in a shared 500-entry LRU cache for ten minutes, and misses are kept too. The
 * lookup needs the READ_CONTACTS permission. Without it, or for a null or blank address, it
 * returns null and leaves the cache untouched.
 */
package messages;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LruCache;

import androidx.core.content.ContextCompat;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class ContactNameCache {
    public static final LruCache cache = new LruCache<>(500);
    /**
     * 600000 ms is ten minutes; an entry older than that is looked up again.
     */
    private static final long TTL_MS = 600000;

    public static String lookupContactName(Context context, String address) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (address != null && !StringsKt.isBlank(address) && ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
            long now = System.currentTimeMillis();
            LruCache lruCache = cache;
            CacheEntry cached = (CacheEntry) lruCache.get(address);
            // Example: an entry stored at now=1000 is served while now is at most 600999, and from
            // 601000 on it is looked up again.
            if (cached != null && now - cached.timestamp < TTL_MS) {
                return cached.name;
            }
            String name = null;
            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
                Cursor cursor = context.getContentResolver().query(uri, new String[]{"display_name"}, null, null, null);
                if (cursor != null) {
                    String string;
                    try {
                        // An empty result gives a null name; only the first matching row's
                        // display_name is used.
                        string = cursor.moveToFirst() ? cursor.getString(0) : null;
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(cursor, th);
                        }
                    }
                    cursor.close();
                    name = string;
                }
            } catch (Exception e) {
            }
            // A null name is cached as well, so a failed or empty lookup is not retried until its
            // entry expires.
            lruCache.put(address, new CacheEntry(name, now));
            return name;
        }
        return null;
    }
}
