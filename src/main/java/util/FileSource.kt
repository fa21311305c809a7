package util

import android.content.ContentValues
import android.content.Context
import android.net.Uri

import com.google.android.mms.pdu_alt.EncodedStringValue

import mms.MmsCharsets
import mms.MmsPart

import java.io.File

/**
 * File and provider writes of the MMS download: the downloaded PDU, and the parts and addresses of
 * a stored MMS (content://mms/<id>/part and /addr).
 */
object FileSource {
    @JvmStatic
    fun readBytes(file: File): ByteArray = file.readBytes()

    /** The recipient set that names the thread of a single sender. */
    @JvmStatic
    fun toRecipientSet(address: String): Set<String> = setOf(address)

    /**
     * Inserts part number seq of MMS mmsId. Text and SMIL parts keep their decoded text in the row;
     * any other part gets its bytes written through the part URI.
     */
    @JvmStatic
    fun savePart(context: Context, mmsId: Long, seq: Int, part: MmsPart) {
        val values = ContentValues()
        values.put("mid", mmsId)
        values.put("seq", seq)
        values.put("ct", part.contentType)
        if (part.charset != 0) values.put("chset", part.charset)
        values.put("name", part.name)
        values.put("fn", part.fileName)
        values.put("cid", part.contentId)
        values.put("cl", part.contentLocation)
        if (part.isText) values.put("text", part.text)
        val partUri = context.contentResolver.insert(Uri.parse("content://mms/$mmsId/part"), values)
            ?: throw IllegalStateException("MMS provider rejected a part")
        if (!part.isText) {
            context.contentResolver.openOutputStream(partUri)?.use { it.write(part.data) }
        }
    }

    /**
     * Inserts an address row of MMS mmsId: type 137 from, 151 to, 130 cc. The address is kept as an
     * ISO-8859-1 byte string with its charset, as MmsReader reads it back.
     */
    @JvmStatic
    fun saveAddress(context: Context, mmsId: Long, address: EncodedStringValue, type: Int) {
        val values = ContentValues()
        values.put("msg_id", mmsId)
        values.put("address", String(address.textString, MmsCharsets.CHARSET))
        values.put("charset", address.characterSet)
        values.put("type", type)
        context.contentResolver.insert(Uri.parse("content://mms/$mmsId/addr"), values)
    }
}
