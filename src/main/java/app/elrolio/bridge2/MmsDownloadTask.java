/*
 * Handles two stages of receiving an MMS, chosen by kind when the task is invoked. For kind 0, the
 * payload is raw WAP push bytes. They are parsed into a notification, and the task skips locations
 * it already knows. Otherwise it builds a pending record, prunes old cache files and hands the
 * record to MmsNotifications. For any other kind, the payload is a key into the "mms_pending"
 * preferences. That branch reads the downloaded PDU file and parses a RetrieveConf into a
 * RetrievedMms. It stores the message, its parts and its addresses in the Telephony MMS inbox.
 * Only after that does it drop the pending entry, cancel the download notification, send a notify
 * response and broadcast a preview. A missing or empty download, an unparsed or non-RetrieveConf
 * PDU, or an unaccepted status ends in showMmsNotDownloaded instead.
 */
package app.elrolio.bridge2;

import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduHeaders;
import app.elrolio.messaging.MmsNotifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import db.DbUtil;

import kotlin.collections.ArraysKt;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import cursor.CursorUtil;

import mms.MmsCharsets;
import mms.MmsFiles;
import mms.MmsMessage;
import mms.MmsPart;
import mms.PendingMms;
import mms.RetrievedMms;

import pdu.ConnectionUtil;

import util.FileSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Runs one unit of MMS work when invoked. The caller must pair kind with the payload type: a
 * byte[] for kind 0 and a String pending key for any other value, or the cast in invoke throws
 * ClassCastException.
 */
public final class MmsDownloadTask implements Function0<Object> {
    /**
     * A value of 0 selects WAP push handling, and every other value selects the post-download
     * path.
     */
    public final int kind;

    /**
     * Stores the arguments without checking them, so a payload that doesn't match kind only fails
     * inside invoke.
     */
    public MmsDownloadTask(Context context, Serializable payload, int resultCode, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
        this.resultCode = resultCode;
    }

    /**
     * Used for preferences, files, the content resolver and notifications. The WAP push branch
     * switches to the application context.
     */
    public final Context context;
    /**
     * A byte[] of push content for kind 0, otherwise the String key of a pending MMS entry.
     */
    public final Serializable payload;
    /**
     * In the download branch, only Activity.RESULT_OK lets the download file be read. In the WAP
     * push branch, the value is passed through to buildPendingMms.
     */
    public final int resultCode;

    /**
     * Every path that doesn't throw returns Unit.INSTANCE, so callers learn nothing from the
     * return value. Failures either show a not-downloaded notification or propagate as exceptions.
     */
    @Override
    public final Object invoke() {
        switch(kind) {
            case 0:
                return MmsDownloadTask.processWapPush(this.context, (byte[]) payload, this.resultCode);

            default:
                // The same key names the preferences entry, the "download-" file read below and
                // the "notifyresp-" file written later.
                String key = (String) payload;

                PendingMms pending = null;

                // The store holds one JSON string per pending message. A missing key leaves
                // pending null, and the branch then returns without doing anything.
                final SharedPreferences prefs = context.getSharedPreferences("mms_pending", Context.MODE_PRIVATE);

                String json = prefs.getString(key, null);

                // The null check below also covers parsePendingMms returning null for this JSON.
                if (json != null) pending = CursorUtil.parsePendingMms(
                        key,
                        json
                );

                if (pending != null) {
                    // Captured before the download is handled, because it later fills the ct_l
                    // column and seeds the notification id to cancel.
                    final String contentLocation = pending.location;

                    final File downloadFile = MmsFiles.fileFor(context, "download-" + key + ".pdu");

                    byte[] response = null;

                    // Only RESULT_OK with an existing file counts as a received response. Any
                    // other code leaves response null and goes to the not-downloaded path.
                    if (resultCode == Activity.RESULT_OK && downloadFile.exists()) {
                        response = FileSource.readBytes(downloadFile);
                    }

                    // Deleted after the read on every path, including when resultCode was not OK.
                    // The bytes, if any, are already in memory.
                    downloadFile.delete();

                    // An empty array is treated like no response and goes straight to the
                    // not-downloaded notification.
                    if (response != null && response.length != 0) {
                        // The pending fields are copied to locals. fallbackAddress stands in for
                        // the sender when the PDU's From header is missing or blank.
                        final String pendingKey = pending.key;
                        final int subscriptionId = pending.subId;
                        final String transactionId = pending.transactionId;
                        final String fallbackAddress = pending.from;

                        // Parse the retrieved PDU, retrying with the other parser mode
                        GenericPdu pdu = new PduParser(response, true).parse();

                        // If both parser modes return null, pdu stays null, msg is never built,
                        // and the flow ends at showMmsNotDownloaded.
                        if (pdu == null) pdu = new PduParser(response, false).parse();

                        RetrievedMms msg = null;

                        // Any other PDU type also leaves msg null and leads to the not-downloaded
                        // path.
                        if (pdu instanceof RetrieveConf retrieveConf) {
                            final PduBody body = retrieveConf.getBody();

                            int count = 0;

                            // A missing body gives a count of 0, so the loop never calls
                            // body.getPart on null.
                            if (body != null) count = body.getPartsNum();

                            // until builds a half-open range. A count of 3 yields indexes 0, 1 and
                            // 2, and a count of 0 yields none.
                            IntRange range = RangesKt.until(0, count);

                            final ArrayList<MmsPart> parts = new ArrayList<>();

                            for (IntIterator it = range.iterator(); it.hasNext(); ) {
                                int i = it.nextInt();

                                PduPart p = body.getPart(i);

                                MmsPart part = null;

                                // A part without a content type is dropped, because part stays
                                // null and is never added to the list.
                                byte[] typeBytes = p.getContentType();

                                String ctRaw = null;

                                // ISO-8859-1 maps each byte to exactly one char, so the raw header
                                // bytes carry over unchanged.
                                if (typeBytes != null) ctRaw = new String(
                                        typeBytes,
                                        Charsets.ISO_8859_1
                                );


                                if (ctRaw != null) {
                                    // Locale.ROOT lower-casing makes the later
                                    // equals("text/plain") and startsWith checks independent of
                                    // the sender's casing and the device locale.
                                    String ct = ctRaw.toLowerCase(Locale.ROOT);

                                    int charsetId = 0;

                                    Integer rawCharset = p.getCharset();

                                    // Stays 0 when the part has no charset value.
                                    if (rawCharset != null) charsetId = rawCharset;

                                    // copy the part data
                                    byte[] data = null;

                                    byte[] raw = p.getData();

                                    if (raw != null) {
                                        // MmsPart receives its own copy of the bytes rather than
                                        // the parser's array.
                                        byte[] tmp = new byte[raw.length];

                                        System.arraycopy(raw, 0, tmp, 0, raw.length);

                                        data = tmp;
                                    }

                                    // A part with no data is kept with an empty array rather than
                                    // dropped.
                                    if (data == null) data = new byte[0];

                                    byte[] nameBytes = p.getName();

                                    String name = null;

                                    if (nameBytes != null) name = new String(
                                            nameBytes,
                                            Charsets.ISO_8859_1
                                    );


                                    byte[] fnBytes = p.getFilename();

                                    String fileName = null;

                                    if (fnBytes != null) fileName = new String(
                                            fnBytes,
                                            Charsets.ISO_8859_1
                                    );


                                    byte[] cidBytes = p.getContentId();

                                    String cid = null;

                                    if (cidBytes != null) cid = new String(
                                            cidBytes,
                                            Charsets.ISO_8859_1
                                    );


                                    byte[] clBytes = p.getContentLocation();

                                    String partLocation = null;

                                    if (clBytes != null) partLocation = new String(
                                            clBytes,
                                            Charsets.ISO_8859_1
                                    );

                                    // Built only for parts that have a content type. Name,
                                    // filename, content id and location may each be null.
                                    part = new MmsPart(
                                            ct,
                                            charsetId,
                                            data,
                                            name,
                                            fileName,
                                            cid,
                                            partLocation
                                    );
                                }

                                if (part != null) parts.add(part);
                            }

                            // message headers
                            EncodedStringValue from =
                                    retrieveConf.getFrom();

                            EncodedStringValue[] toArr =
                                    retrieveConf.getTo();

                            // Absent To or Cc headers become empty lists, so the address-saving
                            // loops run zero times instead of failing on null.
                            java.util.List to =
                                    toArr != null
                                            ? ArraysKt.toList(toArr)
                                            : EmptyList.INSTANCE;

                            EncodedStringValue[] ccArr =
                                    retrieveConf.getCc();

                            java.util.List cc =
                                    ccArr != null
                                            ? ArraysKt.toList(ccArr)
                                            : EmptyList.INSTANCE;

                            EncodedStringValue subject =
                                    retrieveConf.getSubject();

                            long date = retrieveConf.getDate();

                            byte[] id = retrieveConf.getMessageId();

                            // Decoded byte for byte like the part headers. A missing header stays
                            // null, and the matching column is then left out.
                            String messageId = id != null
                                    ? new String(id, Charsets.ISO_8859_1)
                                    : null;

                            byte[] ct = retrieveConf.getContentType();

                            String contentType = ct != null
                                    ? new String(ct, Charsets.ISO_8859_1)
                                    : null;

                            // Copied as raw header ints. Later, 0 is treated as unset for priority
                            // and both report flags, so those columns are skipped.
                            int version = retrieveConf.getMmsVersion();
                            int priority = retrieveConf.getPriority();
                            int deliveryReport = retrieveConf.getDeliveryReport();
                            int readReport = retrieveConf.getReadReport();
                            int status = retrieveConf.getRetrieveStatus();

                            msg = new RetrievedMms(
                                    from,
                                    to,
                                    cc,
                                    subject,
                                    date,
                                    messageId,
                                    contentType,
                                    version,
                                    priority,
                                    deliveryReport,
                                    readReport,
                                    status,
                                    parts
                            );
                        }

                        if (msg != null) {
                            final EncodedStringValue from = msg.from;
                            final java.util.List<MmsPart> parts = msg.parts;
                            final int status = msg.status;

                            // A status of 0 is accepted alongside RETRIEVE_STATUS_OK. Any other
                            // status skips storage and falls through to showMmsNotDownloaded.
                            if (status == 0 || status == PduHeaders.RETRIEVE_STATUS_OK) {
                                final Context context = this.context;
                                // The full PDU byte count becomes m_size, not the sum of the part
                                // sizes.
                                final int size = response.length;

                                String senderAddr = null;

                                if (from != null) {
                                    String s = from.getString();

                                    if (!StringsKt.isBlank(s)) senderAddr = s;
                                }

                                // The sender falls back first to the pending record's address and
                                // then to the literal "Unknown", so the thread lookup always gets
                                // a non-null address.
                                if (senderAddr == null) {
                                    senderAddr = fallbackAddress != null
                                            ? fallbackAddress
                                            : "Unknown";
                                }

                                java.util.Set<String> recipientIds =
                                        FileSource.toRecipientSet(senderAddr);

                                // The thread is resolved from the sender alone, so To and Cc
                                // recipients don't affect which thread the message joins.
                                long threadId =
                                        android.provider.Telephony.Threads.getOrCreateThreadId(
                                                context,
                                                recipientIds
                                        );

                                android.content.ContentResolver resolver =
                                        context.getContentResolver();

                                android.content.ContentValues values =
                                        new android.content.ContentValues();

                                values.put("thread_id", Long.valueOf(threadId));
                                // date is the local receive time in seconds; for example, 12345678
                                // ms becomes 12345. date_sent takes the PDU's own date value
                                // unchanged.
                                values.put("date",
                                        Long.valueOf(System.currentTimeMillis() / 1000));
                                values.put("date_sent",
                                        Long.valueOf(msg.date));
                                values.put("msg_box", Integer.valueOf(android.provider.Telephony.Mms.MESSAGE_BOX_INBOX));
                                // Stored as unread and unseen in the inbox box.
                                values.put("read", Integer.valueOf(0));
                                values.put("seen", Integer.valueOf(0));
                                values.put("m_type",
                                        Integer.valueOf(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF));
                                values.put("v",
                                        Integer.valueOf(msg.version));

                                String mid = msg.messageId;
                                if (mid != null) {
                                    values.put("m_id", mid);
                                }

                                // The transaction id and content location come from the pending
                                // record, not from the retrieved PDU.
                                values.put("tr_id",
                                        transactionId);
                                values.put("ct_l",
                                        contentLocation);

                                String ct = msg.contentType;
                                if (ct != null) {
                                    values.put("ct_t", ct);
                                }

                                EncodedStringValue subj =
                                        msg.subject;
                                // The subject text bytes are decoded with MmsCharsets.CHARSET, and
                                // the PDU's own character set id is kept in sub_cs alongside them.
                                if (subj != null) {
                                    values.put(
                                            "sub",
                                            new String(subj.getTextString(),
                                                    MmsCharsets.CHARSET)
                                    );
                                    values.put(
                                            "sub_cs",
                                            Integer.valueOf(subj.getCharacterSet())
                                    );
                                }

                                // Every stored message gets the class "personal", whatever the PDU
                                // says.
                                values.put(
                                        "m_cls",
                                        "personal"
                                );

                                int pri = msg.priority;
                                // A value of 0 leaves the column unset. The same rule applies to
                                // d_rpt and rr below.
                                if (pri != 0) {
                                    values.put("pri",
                                            Integer.valueOf(pri));
                                }

                                int dr = msg.deliveryReport;
                                if (dr != 0) {
                                    values.put("d_rpt",
                                            Integer.valueOf(dr));
                                }

                                int rr = msg.readReport;
                                if (rr != 0) {
                                    values.put("rr",
                                            Integer.valueOf(rr));
                                }

                                values.put("m_size",
                                        Integer.valueOf(size));

                                // This is 1 for a message with no parts or with only parts whose
                                // isText is true. A single image part makes it 0.
                                boolean textOnly =
                                        parts.isEmpty()
                                                || parts.stream()
                                                .allMatch(MmsPart::isText);

                                values.put("text_only",
                                        Integer.valueOf(textOnly ? 1 : 0));

                                // A subscription id of -1 leaves sub_id unset.
                                if (subscriptionId != -1) {
                                    values.put(
                                            "sub_id",
                                            Integer.valueOf(subscriptionId)
                                    );
                                }

                                android.net.Uri inserted =
                                        resolver.insert(
                                                android.provider.Telephony.Mms.Inbox.CONTENT_URI,
                                                values
                                        );

                                // A rejected insert throws before any cleanup, so the pending
                                // entry, the download notification and the notify response are all
                                // left as they were.
                                if (inserted == null) {
                                    throw new IllegalStateException(
                                            "MMS provider rejected the message"
                                    );
                                }

                                // The new row id links each saved part and address to this
                                // message.
                                long mmsId =
                                        android.content.ContentUris.parseId(inserted);

                                // Parts are saved with a running index of 0, 1, 2 and so on. Any
                                // exception while saving parts or addresses deletes the inserted
                                // row and rethrows, leaving the pending entry in place.
                                try {
                                    int index = 0;

                                    for (MmsPart part : parts) {
                                        FileSource.savePart(
                                                context,
                                                mmsId,
                                                index++,
                                                part
                                        );
                                    }

                                    // The From row uses the PDU value when present. Otherwise it
                                    // is built from senderAddr, which may be the fallback address
                                    // or "Unknown".
                                    FileSource.saveAddress(
                                            context,
                                            mmsId,
                                            from != null
                                                    ? from
                                                    : new EncodedStringValue(senderAddr),
                                            PduHeaders.FROM
                                    );

                                    for (EncodedStringValue r : msg.to) {
                                        FileSource.saveAddress(
                                                context,
                                                mmsId,
                                                r,
                                                PduHeaders.TO
                                        );
                                    }

                                    for (EncodedStringValue r : msg.cc) {
                                        FileSource.saveAddress(
                                                context,
                                                mmsId,
                                                r,
                                                PduHeaders.CC
                                        );
                                    }

                                } catch (Exception e) {
                                    resolver.delete(inserted, null, null);
                                    throw e;
                                }

                                // The pending entry is removed only after the message row, parts
                                // and addresses are stored. apply writes it asynchronously.
                                context.getSharedPreferences(
                                        "mms_pending",
                                        Context.MODE_PRIVATE
                                ).edit()
                                        .remove(pendingKey)
                                        .apply();

                                // Cancel the download notification for this content location
                                int notifyId =
                                        (contentLocation.hashCode() & 0xFFFF)
                                                + 700000;

                                NotificationManagerCompat.from(context)
                                        .cancel(null, notifyId);

                                // Failures while building or sending M-NotifyResp.ind are only
                                // logged. The message stays stored, and the broadcast and
                                // notification refresh below still run.
                                try {

                                    byte[] respBytes =
                                            ConnectionUtil.buildNotifyResponse(
                                                    context,
                                                    transactionId
                                            );

                                    // A null response from buildNotifyResponse skips writing and
                                    // sending altogether.
                                    if (respBytes != null) {

                                        File respFile =
                                                MmsFiles.fileFor(
                                                        context,
                                                        "notifyresp-" + pendingKey + ".pdu"
                                                );

                                        // try-with-resources closes the stream before the file's
                                        // Uri is handed to the SmsManager.
                                        try (FileOutputStream fos =
                                                     new FileOutputStream(respFile)) {

                                            fos.write(respBytes);
                                        }

                                        // The SmsManager is chosen for the pending message's
                                        // subscription id, which may be -1.
                                        android.telephony.SmsManager smsManagerForSub =
                                                SmsUtils.smsManagerFor(
                                                        context,
                                                        subscriptionId
                                                );

                                        android.net.Uri respUri =
                                                MmsFiles.uriFor(
                                                        context,
                                                        respFile
                                                );

                                        // The PendingIntent carries the pending key under the
                                        // notify-response-sent action, and the send result is
                                        // reported through it.
                                        android.app.PendingIntent pi =
                                                DbUtil.getBroadcastPendingIntent(
                                                        context,
                                                        "app.elrolio.full.action.MMS_NOTIFY_RESP_SENT",
                                                        pendingKey
                                                );

                                        // The response file's Uri is sent with a null location URL
                                        // and null config overrides. Its outcome arrives only
                                        // through pi.
                                        smsManagerForSub.sendMultimediaMessage(
                                                context,
                                                respUri,
                                                null,
                                                null,
                                                pi
                                        );
                                    }

                                } catch (Exception e) {

                                    android.util.Log.e(
                                            "MmsDownloader",
                                            "Could not send M-NotifyResp.ind"
                                    );
                                }

                                // The sender is computed again without the "Unknown" default, so
                                // notifyAddress is null when both the From header and the fallback
                                // address are missing.
                                String sender = null;

                                if (from != null) {
                                    String s = from.getString();

                                    if (!StringsKt.isBlank(s)) {
                                        sender = s;
                                    }
                                }

                                String notifyAddress = sender != null ? sender : fallbackAddress;

                                java.util.List<MmsPart> textParts =
                                        new java.util.ArrayList<>();

                                for (MmsPart part : parts) {
                                    // This is an exact match on the lower-cased type, so only
                                    // parts whose type string is exactly "text/plain" contribute
                                    // text.
                                    if (part.contentType.equals("text/plain")) {
                                        textParts.add(part);
                                    }
                                }

                                java.util.List<String> texts =
                                        new java.util.ArrayList<>();

                                for (MmsPart tp : textParts) {
                                    // A text part whose getText returns null adds nothing to the
                                    // preview.
                                    String t = tp.getText();
                                    if (t != null) {
                                        texts.add(t);
                                    }
                                }

                                String preview = null;

                                if (!texts.isEmpty()) {

                                    // Texts are joined with newlines. Parts reading "Hi" and
                                    // "there" give the preview "Hi\nthere".
                                    preview = String.join(
                                            "\n",
                                            texts
                                    );

                                    // Text that is entirely blank is replaced by a media label.
                                    // Because of the check order, Photo wins over Video and Audio;
                                    // a message with an image and a video previews as "Photo".
                                    if (StringsKt.isBlank(preview)) {

                                        if (parts.stream().anyMatch(p -> p.contentType.startsWith("image/"))) {
                                            preview = "Photo";
                                        } else if (parts.stream().anyMatch(p -> p.contentType.startsWith("video/"))) {
                                            preview = "Video";
                                        } else if (parts.stream().anyMatch(p -> p.contentType.startsWith("audio/"))) {
                                            preview = "Audio";
                                        } else {
                                            preview = "MMS";
                                        }
                                    }
                                } else {

                                    // With no text at all, the same label ladder applies, ending
                                    // in "MMS" when no part is an image, video or audio.
                                    if (parts.stream().anyMatch(p -> p.contentType.startsWith("image/"))) {
                                        preview = "Photo";
                                    } else if (parts.stream().anyMatch(p -> p.contentType.startsWith("video/"))) {
                                        preview = "Video";
                                    } else if (parts.stream().anyMatch(p -> p.contentType.startsWith("audio/"))) {
                                        preview = "Audio";
                                    } else {
                                        preview = "MMS";
                                    }
                                }

                                // The broadcast uses the SMS inbox type constant together with the
                                // thread id resolved above.
                                MessageBroadcaster.broadcastMessageChanged(
                                        context,
                                        notifyAddress,
                                        preview,
                                        android.provider.Telephony.Sms.MESSAGE_TYPE_INBOX,
                                        threadId
                                );

                                // Runs after the broadcast, so the thread notification is rebuilt
                                // once the message is stored.
                                MmsNotifications.refreshThreadNotification(context, threadId);

                                return Unit.INSTANCE;
                            }
                        }

                        // Reached when the PDU was not a RetrieveConf or its retrieve status was
                        // neither 0 nor OK.
                        MmsNotifications.showMmsNotDownloaded(context, pending);

                    } else {

                        // Reached when resultCode was not OK, the download file was missing, or
                        // the file was empty.
                        MmsNotifications.showMmsNotDownloaded(context, pending);
                    }
                }

                // Also reached when no pending entry exists for the key.
                return Unit.INSTANCE;
        }

    }

    /**
     * Returns Unit.INSTANCE without doing anything when SMS permissions are missing, the content
     * does not parse, or the content location is already known. Otherwise it records a pending
     * MMS, prunes old cache files and hands the record on.
     */
    private static Unit processWapPush(Context context, byte[] content, int resultCode) {
        // Every later call in this method uses the application context rather than the one the
        // task holds.
        Context appContext = context.getApplicationContext();

        if (!GatewayHelper.hasSmsPermissions(appContext)) {
            return Unit.INSTANCE;
        }

        MmsMessage parsed = ConnectionUtil.parseMessage(content);

        if (parsed == null) {
            return Unit.INSTANCE;
        }

        String contentLocation = parsed.location;

        // If either lookup returns true for this content location, the push is ignored and no
        // pending record is built.
        if (CursorUtil.isAlreadyStored(appContext, contentLocation)
                || MmsNotifications.mmsExistsByLocation(appContext, contentLocation)) {
            return Unit.INSTANCE;
        }

        // The resultCode from the task is passed in here. In this branch it is never compared to
        // RESULT_OK.
        PendingMms pending = CursorUtil.buildPendingMms(
                appContext,
                parsed,
                resultCode
        );

        // Drop cached MMS files that are older than the allowed age
        long now = System.currentTimeMillis();
        // listFiles returns null when the directory is missing or can't be listed, hence the
        // guard.
        File[] files = new File(appContext.getCacheDir(), "mms").listFiles();
        if (files != null) {
            for (File file : files) {
                // Age is measured from lastModified. A file modified MAX_CACHE_AGE_MS + 1 ms ago
                // is deleted, while one exactly that old is kept.
                if (now - file.lastModified() > MmsFiles.MAX_CACHE_AGE_MS) {
                    file.delete();
                }
            }
        }

        // The pending record built above goes to downloadMms first, and then its key goes to
        // processPendingMms.
        MmsNotifications.downloadMms(appContext, pending);

        MmsNotifications.processPendingMms(
                appContext,
                pending.key
        );

        return Unit.INSTANCE;
    }
}
