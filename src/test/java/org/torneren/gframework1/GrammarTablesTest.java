/*
 * Exercises the GFrameWork grammar engine on small table files. Each test builds a GFrameWork from
 * a table path and runs declension, conjugation, stem transforms or participle derivation, then
 * asserts single cells of the returned String[][] grids or returned lines. Static drivers that
 * print rather than return are checked by sending System.out into a buffer through printed. Tests
 * share no fields, only the table files they load.
 */
package org.torneren.gframework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

public class GrammarTablesTest {

    /** What r prints to System.out. */
    static String printed(Runnable r) {
        // Keep the current stream so the finally block can put it back; without that, later tests
        // and JUnit's own output would keep writing into this buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each println reach buf, so nothing is left unwritten when the buffer is
        // read below.
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        // Decoded only after the stream is restored, so the text holds exactly what r printed.
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void decline1SuppressesCellsAndSelectsByGender() {
        GFrameWork g = new GFrameWork("gframetest/decl.xml");
        String[][] d = g.decline1("dAra", "m", null);
        // An empty string marks a cell the table suppresses for this stem; the null below marks a
        // stem that matches nothing.
        assertEquals("", d[0][0]);
        assertEquals("", d[0][1]);
        assertEquals("dArAH", d[0][2]);
        assertEquals("devezu", g.decline1("deva", "m", null)[7][2]);
        // no stem of the table is neuter
        assertNull(g.decline1("deva", "n", null)[0][0]);
    }

    @Test
    public void conjugate1FillsPersonAndNumber() {
        // Conjugation rows go third, second, first person: c[2] is the row the drivers print as
        // "1", as the BavAmi line in driversPrintTablesDumpsAndHistories shows.
        String[][] c = new GFrameWork("gframetest/Conj2003Dec17a.xml").conjugate1("Bava", "BU", "3sa pre", null);
        assertEquals("Bavanti", c[0][2]);
        assertEquals("BavAmi", c[2][0]);
        // Same stem and root on a second table file with morph "3sa ipf", which fills the same
        // grid layout with different forms.
        c = new GFrameWork("gframetest/Conj2004June2b.xml").conjugate1("Bava", "BU", "3sa ipf", null);
        assertEquals("aBavat", c[0][0]);
        assertEquals("aBavam", c[2][0]);
        assertEquals("aBavAma", c[2][2]);
    }

    @Test
    public void conjugate1EltTakesOnlyStemsWithALexid() {
        GFrameWork g = new GFrameWork("gframetest/Conj2003Dec17b.xml");
        // conjugate1Elt returns one form; it gives "" both for lexid "v1a" and for a null lexid,
        // while "v1am" yields a form.
        assertEquals("nIyAmahe", g.conjugate1Elt("nIya", "nI", "1pp pre", "v1am"));
        assertEquals("", g.conjugate1Elt("BUya", "BU", "1sp pre", "v1a"));
        assertEquals("", g.conjugate1Elt("nIya", "nI", "1pp pre", null));
    }

    @Test
    public void transformsApplyTheStemRules() {
        GFrameWork g = new GFrameWork("RootMods.xml");
        assertEquals("sTA", g.transform("zWA"));
        // Each history line is a tab, the resulting form, a tab, then the rule with its note in
        // parentheses; the last line must be the rule that made sTA.
        assertTrue(g.historyElt("ans").endsWith("\n\tsTA\t(^zW) -> sT (zW becomes sT)"));
        assertEquals("nI", g.transform("RI"));
        assertEquals("devaH", new GFrameWork("gframetest/decl.xml").transform1("deva"));
        g = new GFrameWork("gframetest/Conj2003Dec17b.xml");
        assertEquals("nIye", g.transform2("nIya", "v1am"));
        // For lexid "n1" the result is null, not the unchanged stem.
        assertNull(g.transform2("nIya", "n1"));
    }

    @Test
    public void participleDriversOnTheirTable() {
        GFrameWork g = new GFrameWork("gframework1/Participle2010Oct3eve_2.xml");
        // Seven inputs give nine result lines, one per derived participle line.
        ArrayList<String> lines = g.participle_v4(
            ParticipleProgramTest.inputs("deva-", "BU", "B/U", "v1a", "Bava", "Bavizya", "BUya"));
        assertEquals(9, lines.size());
        // The line names the affix and its kind, shows the form with # at the join, its lexid,
        // affix, vlexid and category, and after ==> the result.
        assertEquals("affixElt# 4(suffix): form=deva-BU#ta, lexid=ppp, affix=ta, vlexid=null, c=past  ==> deva-BUta",
                     lines.get(7));
        // test_participle_v3 is static and prints, so it is wrapped in a Runnable for printed.
        String s = printed(new Runnable() { public void run() { GFrameWork.test_participle_v3(); } });
        assertTrue(s.contains("c=present  ==> Bavat\nhistory affixElt# 1\n"));
        assertTrue(s.contains("nmatch=4\nExample 2\n"));
    }

    @Test
    public void driversPrintTablesDumpsAndHistories() {
        String s = printed(new Runnable() { public void run() { GFrameWork.test_decline2("nara", "m", null); } });
        // The grid is printed with the row label and right-padded columns split by bars.
        assertTrue(s.contains("\n2   |                 naram |                  narO |                 narAn |\n"));
        assertTrue(s.contains("history m4s\n\tnara#Aya\t-applied affix: #Aya\n"));
        s = printed(new Runnable() { public void run() { GFrameWork.test_conjugate2a("Bava", "BU", "3sa pre", null, "1sa pre"); } });
        assertTrue(s.contains("(GfwStem(matcher:a$ , gender: , lexid:null , morphid:a pre"));
        assertTrue(s.contains("\n1   |                BavAmi |               BavAvaH |               BavAmaH |\n"));
        assertTrue(s.contains("\tBavA#mi\t(a#) -> A# for ^1 (a is long before the endings of the first person)\n"));
        s = printed(new Runnable() { public void run() { new GFrameWork("gframetest/Conj2003Dec17b.xml").dump(); } });
        // dump prints each ruleset by name, then its rules numbered from 1.
        assertTrue(s.contains("ruleset=thematic\n 1: (GfwRule(type:r,source:a#e,target:e"));
    }

    @Test
    public void tableIsLoadedFromItsFolder() {
        // The two-argument constructor takes the file name, then its folder; this loads the same
        // table as "gframetest/decl.xml".
        GFrameWork g = new GFrameWork("decl.xml", "gframetest");
        assertEquals("devAya", g.decline1("deva", "m", null)[4][0]);
    }
}
