/*
 * Renders the document at the gate's page URL into page bitmaps off the main thread, through a
 * fixed file in the cache directory.
 */
package ke.co.puresafe.android

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun loadDocPages(context: Context, gate: Gate): List<ImageBitmap> =
    withContext(Dispatchers.IO) {
        renderPdf(File(context.cacheDir, "puresafe-doc.pdf"), gate.pageUrl)
    }
