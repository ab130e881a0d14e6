/*
 * Checks that translateHexColorCodes turns &#RRGGBB into §x with each hex digit behind its own §,
 * keeping the digits' case, still turns &a into §a, and leaves plain text alone.
 */
package com.example.viewchat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChatUtilsTest {
    @Test
    public void hexColoursPutEachDigitBehindItsOwnSectionSign() {
        assertEquals("§x§F§F§0§0§0§0Hi §aok", ChatUtils.translateHexColorCodes("&#FF0000Hi &aok"));
        assertEquals("§x§0§0§f§f§0§0green", ChatUtils.translateHexColorCodes("&#00ff00green"));
        assertEquals("plain text", ChatUtils.translateHexColorCodes("plain text"));
    }
}
