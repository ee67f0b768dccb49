/*
 * Compares the date strings as text with b before a, so the larger string sorts first.
 */
package ke.co.puresafe.android

import kotlin.comparisons.compareValues

// Newest date first.
class ClientTransactionsByDateDescending() : Comparator<ClientTransactionsTxn> {
    override fun compare(a: ClientTransactionsTxn, b: ClientTransactionsTxn): Int = compareValues(b.date, a.date)
}
