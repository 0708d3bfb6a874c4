package com.zenmerex.app.core.accounts

/** Puts the account whose profile id is [first] ahead of all others; the rest compare equal. */
internal class AccountsStoreRotationComparator(
    private val first: String?,
) : Comparator<ConnectedAccount> {
    /**
     * All other accounts compare equal, so a stable sort keeps them in their existing order.
     */
    override fun compare(a: ConnectedAccount, b: ConnectedAccount): Int {
        val ra = if (a.profileId == first) 0 else 1
        val rb = if (b.profileId == first) 0 else 1
        return compareValues(ra, rb)
    }
}
