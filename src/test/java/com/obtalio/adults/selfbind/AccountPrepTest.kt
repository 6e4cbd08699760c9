/*
 * Tests AccountPrep.parse. It reads an account dump and maps each account type to a package
 * through the lookup it is given.
 */
package com.obtalio.adults.selfbind

import org.junit.Assert.assertEquals
import org.junit.Test

class AccountPrepTest {
    @Test
    fun parsesOnlyTheAccountsListKeepingOrderAndDroppingDuplicates() {
        // Only lines under the Accounts header count, up to the next section. The duplicate is
        // dropped, the blank line is skipped, and the account after Active Sessions is ignored.
        val dump = """
            User UserInfo{0:Owner:c13} running
            Accounts: 3
              Account {name=a@gmail.com, type=com.google}
              Account {name=a@gmail.com, type=com.google}

              Account {type=com.whatsapp}
            Active Sessions: 0
              Account {name=late@x.com, type=com.other}
        """.trimIndent()
        val pkgs = mapOf("com.google" to "com.google.android.gms")
        // Types missing from the map give a null package.
        val accounts = AccountPrep.parse(dump) { pkgs[it] }
        assertEquals(
            listOf(
                AccountPrep.Account("a@gmail.com (com.google)", "com.google", "com.google.android.gms"),
                AccountPrep.Account("com.whatsapp", "com.whatsapp", null),
            ),
            accounts,
        )
    }

    @Test
    fun noAccountsHeaderMeansNoAccounts() {
        // An Account line with no header above it yields nothing.
        assertEquals(emptyList<AccountPrep.Account>(), AccountPrep.parse("Account {name=x, type=y}") { null })
    }
}
