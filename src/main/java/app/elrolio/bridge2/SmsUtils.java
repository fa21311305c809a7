package app.elrolio.bridge2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * SMS helpers: the SmsManager of a subscription, and the recipients and body of an sms:/smsto:
 * intent.
 */
public final class SmsUtils {
    // subId -1 means the default SMS subscription.
    public static SmsManager smsManagerFor(Context context, int subId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager manager = context.getSystemService(SmsManager.class);
            return subId == -1 ? manager : manager.createForSubscriptionId(subId);
        }
        return subId == -1 ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(subId);
    }

    /**
     * The addresses of a sms:, smsto:, mms: or mmsto: URI: the part before '?', decoded, split on
     * ',' and ';', trimmed, blanks dropped. No URI gives an empty list.
     */
    public static List<String> parseRecipients(Uri uri) {
        ArrayList<String> recipients = new ArrayList<>();
        if (uri == null) {
            return recipients;
        }
        String part = uri.getEncodedSchemeSpecificPart();
        if (part == null) {
            return recipients;
        }
        int query = part.indexOf('?');
        if (query >= 0) {
            part = part.substring(0, query);
        }
        // Uri.decode keeps '+', which starts international numbers.
        for (String address : Uri.decode(part).split("[,;]")) {
            String trimmed = address.trim();
            if (!trimmed.isEmpty()) {
                recipients.add(trimmed);
            }
        }
        return recipients;
    }

    /**
     * The text to prefill: EXTRA_TEXT, else the "sms_body" extra, else the URI's body query
     * parameter; null when none is present.
     */
    public static String extractSmsBody(Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            return text.toString();
        }
        String smsBody = intent.getStringExtra("sms_body");
        if (smsBody != null) {
            return smsBody;
        }
        Uri uri = intent.getData();
        String part = uri != null ? uri.getEncodedSchemeSpecificPart() : null;
        int query = part != null ? part.indexOf('?') : -1;
        if (query < 0) {
            return null;
        }
        // sms: URIs are opaque, so getQueryParameter cannot be used; the query is read by hand.
        for (String parameter : part.substring(query + 1).split("&")) {
            if (parameter.startsWith("body=")) {
                return Uri.decode(parameter.substring(5));
            }
        }
        return null;
    }
}
