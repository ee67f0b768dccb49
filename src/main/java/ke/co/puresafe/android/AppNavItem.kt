/*
 * Pairs a navigation tab key with the label shown for it.
 */
package ke.co.puresafe.android

internal data class AppNavItem(val tab: String, val label: String)
