/*
 * Tests the balance, pay, baltop and eco commands by running scripted commands and checking exact
 * message lines in the log. This includes how amounts with k/m/b/t suffixes and commas are parsed
 * and shown in short form.
 */
package dev.sydatec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EconomyTest extends ServerTest {

    /**
     * Adding the newline makes each expected text match only when it ends a line, so "$1K" cannot
     * match "$1K5".
     */
    private void assertShows(String log, String... lines) {
        for (String line : lines) assertTrue(log.contains(line + "\n"), line + "\n" + log);
    }

    @Test
    void balancePayBaltopAndEco() {
        run("join Alice op", "join Bob", "join Carol");
        // Alice goes from 100 + 10k = $10.1K to $8.6K after paying, and Bob goes from $100 to
        // $1.6K. Baltop lists them in that order.
        assertShows(run("Alice /eco give Alice 10k", "Alice /pay Bob 1.5k", "Carol /balance", "Carol /balance Alice", "Bob /baltop"),
                "[Alice] [SydaTec] Alice now has $10.1K.",
                "[Alice] [SydaTec] You paid Bob $1.5K.",
                "[Bob] [SydaTec] You received $1.5K from Alice.",
                "[Carol] [SydaTec] Balance: $100",
                "[Carol] [SydaTec] Alice's balance: $8.6K",
                "[Bob] [SydaTec] Top balances:\n[Bob] [SydaTec] 1. Alice $8.6K\n[Bob] [SydaTec] 2. Bob $1.6K\n[Bob] [SydaTec] 3. Carol $100");
    }

    @Test
    void amountsParseWithSuffixesAndFormatCompactly() {
        run("join Alice op");
        // Amounts are rounded before the suffix is chosen. 1234567 shows as $1.23M, 0.004 shows as
        // $0, and 999.999 rounds up to $1K.
        String[][] cases = {{"10k", "$10K"}, {"1.5m", "$1.5M"}, {"2B", "$2B"}, {"3t", "$3T"}, {"1,500", "$1.5K"},
                {"1234567", "$1.23M"}, {"2.50", "$2.5"}, {"0.004", "$0"}, {"999.999", "$1K"}, {"0", "$0"}};
        for (String[] c : cases) assertShows(run("/eco set Alice " + c[0]), "[Console] [SydaTec] Alice now has " + c[1] + ".");
        // A doubled suffix and a 400-digit number are both rejected.
        for (String bad : new String[] {"2kk", "9".repeat(400)})
            assertShows(run("/eco set Alice " + bad), "[Console] [SydaTec] Invalid amount.");
        // Taking 5 from $3 leaves $0 rather than a negative balance.
        assertShows(run("/eco give Alice 3", "/eco take Alice 5", "/eco foo Alice 5", "/eco give Nobody 5", "Alice /balance"),
                "[Console] [SydaTec] Alice now has $3.\n> /eco take Alice 5\n[Console] [SydaTec] Alice now has $0.",
                "[Console] [SydaTec] Usage: /eco <give|take|set> <player> <amount>",
                "[Console] [SydaTec] Player not found.",
                "[Alice] [SydaTec] Balance: $0");
    }

    @Test
    void payRefusesBadTargetsAndAmounts() {
        // Carol quits, so she cannot be paid but her balance can still be looked up.
        run("join Alice", "join Bob", "join Carol", "quit Carol");
        String log = run("Alice /pay Bob", "Alice /pay Carol 5", "Alice /pay Alice 5", "Alice /pay Bob 0", "Alice /pay Bob x",
                "Alice /pay Bob 100.01", "/pay Bob 5", "Alice /balance", "Bob /balance");
        assertShows(log, "[Alice] [SydaTec] Usage: /pay <player> <amount>",
                "[Alice] [SydaTec] Player not found.",
                "[Alice] [SydaTec] You can't pay yourself.",
                "[Alice] [SydaTec] Invalid amount.\n> Alice /pay Bob x\n[Alice] [SydaTec] Invalid amount.",
                "[Alice] [SydaTec] You need $100.01.",
                "[Console] [SydaTec] Only players can do that.",
                "[Alice] [SydaTec] Balance: $100",
                "[Bob] [SydaTec] Balance: $100");
        // No refused attempt may move money.
        assertFalse(log.contains("paid"), log);
        assertShows(run("Alice /balance Carol", "Alice /balance Nobody", "/balance"),
                "[Alice] [SydaTec] Carol's balance: $100",
                "[Alice] [SydaTec] Player not found.",
                "[Console] [SydaTec] Only players can do that.");
    }
}
