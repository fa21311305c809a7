package mms;

import com.google.android.mms.pdu_alt.CharacterSets;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The telephony MMS tables keep encoded text as ISO-8859-1 strings (one char per byte), with the
 * MIBenum of the real charset in a companion column (sub_cs, chset, charset). decode turns such a
 * string back into text.
 */
public final class MmsCharsets {
    public static final Charset CHARSET = StandardCharsets.ISO_8859_1;

    private MmsCharsets() {
    }

    /**
     * Decodes an ISO-8859-1 byte string with the charset of the given MIBenum. A null string gives
     * null, and MIBenum 0 (no charset recorded, e.g. SMS snippets) returns the string unchanged.
     * An unknown or unsupported charset also returns the string unchanged.
     */
    public static String decode(int mibEnum, String isoString) {
        if (isoString == null) return null;
        if (mibEnum == 0) return isoString;
        Charset charset;
        switch (mibEnum) {
            case CharacterSets.UTF_8:
                charset = StandardCharsets.UTF_8;
                break;
            case CharacterSets.US_ASCII:
                charset = StandardCharsets.US_ASCII;
                break;
            case CharacterSets.ISO_8859_1:
                charset = StandardCharsets.ISO_8859_1;
                break;
            case CharacterSets.UCS2:
            case CharacterSets.UTF_16:
                charset = StandardCharsets.UTF_16;
                break;
            default:
                try {
                    charset = Charset.forName(CharacterSets.getMimeName(mibEnum));
                } catch (Exception e) {
                    return isoString;
                }
        }
        return new String(isoString.getBytes(CHARSET), charset);
    }
}
