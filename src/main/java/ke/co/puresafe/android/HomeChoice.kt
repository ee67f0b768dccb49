package ke.co.puresafe.android

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Home screen option holding its label, detail text, icon and click action.
 */
internal data class HomeChoice(val label: String, val detail: String, val icon: ImageVector, val onClick: () -> Unit)
