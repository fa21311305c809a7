package mms;

import com.google.android.mms.pdu_alt.CharacterSets;

/**
 * One part of a downloaded MMS. contentType is lower-case; charset is the MIBenum (0 when the part
 * names none); data is never null.
 */
public final class MmsPart {
    public final String contentType;
    public final int charset;
    public final byte[] data;
    public final String name;
    public final String fileName;
    public final String contentId;
    public final String contentLocation;

    public MmsPart(String contentType, int charset, byte[] data, String name, String fileName, String contentId,
                   String contentLocation) {
        this.contentType = contentType;
        this.charset = charset;
        this.data = data;
        this.name = name;
        this.fileName = fileName;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
    }

    /** Plain text and the SMIL layout are stored inline, as text. */
    public boolean isText() {
        return contentType.equals("text/plain") || contentType.equals("application/smil");
    }

    /** The decoded text of a text part (UTF-8 when no charset is named), or null for media. */
    public String getText() {
        if (!isText()) return null;
        return MmsCharsets.decode(charset == 0 ? CharacterSets.UTF_8 : charset, new String(data, MmsCharsets.CHARSET));
    }
}
