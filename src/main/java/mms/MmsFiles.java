package mms;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The MMS work files (download-&lt;key&gt;.pdu, notifyresp-&lt;key&gt;.pdu) in cache/mms, shared with
 * the system MMS service through the FileProvider that res/xml/mms_paths declares.
 */
public final class MmsFiles {
    /** Files in cache/mms older than this are pruned on the next WAP push: 24 hours. */
    public static final long MAX_CACHE_AGE_MS = 24L * 60 * 60 * 1000;

    private static final String AUTHORITY = "app.elrolio.full.mmsfiles";

    private MmsFiles() {
    }

    public static File fileFor(Context context, String name) {
        File dir = new File(context.getCacheDir(), "mms");
        dir.mkdirs();
        return new File(dir, name);
    }

    public static Uri uriFor(Context context, File file) {
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }
}
