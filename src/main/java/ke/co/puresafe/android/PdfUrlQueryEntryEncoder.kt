/*
 * Turns one query map entry into an encoded key=value pair, base64-encoding the values of listed
 * keys first.
 */
package ke.co.puresafe.android

import android.util.Base64
import java.net.URLEncoder

internal object PdfUrlQueryEntryEncoder : (Map.Entry<String, String>) -> CharSequence
{
    override fun invoke(entry: Map.Entry<String, String>) : CharSequence
    {
        val key = entry.key
        val value = entry.value
        // Values of these query keys are sent base64-encoded
        val enc = if (setOf("sdate", "edate", "client", "truck", "id", "trip_id", "date", "report").contains(key)) {
            // NO_WRAP keeps the base64 on one line, with no line breaks.
            Base64.encodeToString(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        } else {
            value
        }
        // Form encoding then escapes base64's +, / and =, so id with value "a" becomes
        // id=YQ%3D%3D.
        return URLEncoder.encode(key, Charsets.UTF_8.name()) + "=" +
            URLEncoder.encode(enc, Charsets.UTF_8.name())
    }
}
