/*
 * One client transaction row with every field kept as a plain string. The invoiceId field is used
 * to open the invoice.
 */
package ke.co.puresafe.android

data class ClientTransactionsTxn(val date: String, val title: String, val detail: String, val status: String, val invoiceId: String)
