package ke.co.puresafe.android

/**
 * Holds a bill id together with its date and receipt text.
 */
internal data class InvoiceLink(val billId: String, val date: String, val receipt: String)
