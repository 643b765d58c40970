/*
 * Checks GFrameWork's rule engine on a small table that smallTable writes to a temporary file, and
 * on decl.xml. The small table covers stems that only apply affixes, a stem rule whose root
 * condition meets no root, and an affix-set rule that follows a function. The decl.xml tests check
 * the history of a cell, that a final rule ends its ruleset, and affixByRule's result map, whose
 * values are strings.
 */
package org.torneren.gframework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuleEngineTest {

    static final String DECL = "gframetest/decl.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A table with a function before its affix set, a stem that only applies affixes and a
     *  stem rule with a root condition. */
    GFrameWork smallTable() throws Exception {
        // Each test gets a fresh file from TemporaryFolder, so the tables never collide.
        File f = tmp.newFile("small.xml");
        Files.write(f.toPath(), ("<grammar>\n"
            + " <functions><function name=\"ayav\"><rule source=\"e\" target=\"ay\"/></function></functions>\n"
            + " <affixes name=\"k\">\n"
            + "  <suffix case=\"1\" number=\"s\" add=\"s\"/>\n"
            + "  <suffix person=\"3\" number=\"p\" add=\"nti\"/>\n"
            + "  <rule source=\"a$\" target=\"I\" lexid=\"^fem$\"/>\n"
            + " </affixes>\n"
            + " <stem match=\"^ka$\" gender=\"m\" morphid=\"a pre\" lexid=\"v1\"><apply-affixes name=\"k\"/></stem>\n"
            + " <stem match=\"^ta$\" gender=\"m\"><apply-affixes name=\"k\"/>"
            + "<rule source=\"s$\" target=\"H\" root=\"^BU$\"/></stem>\n"
            + "</grammar>\n").getBytes(StandardCharsets.UTF_8));
        return new GFrameWork(f.getPath());
    }

    @Test
    public void aStemWithOnlyItsApplyAffixesIsDeclinedAndConjugated() throws Exception {
        GFrameWork g = smallTable();
        assertEquals("kas", g.decline1("ka", "m", "v1")[0][0]);
        // The grid cell and conjugate1Elt must agree: ka + nti.
        assertEquals("kanti", g.conjugate1("ka", "ka", "3pa pre", "v1")[0][2]);
        assertEquals("kanti", g.conjugate1Elt("ka", "ka", "3pa pre", "v1"));
    }

    @Test
    public void declineTestsARootConditionAgainstNoRoot() throws Exception {
        assertEquals("tas", smallTable().decline1("ta", "m", null)[0][0]);
    }

    @Test
    public void aRuleInAnAffixSetAfterAFunctionStaysInTheSet() throws Exception {
        GFrameWork g = smallTable();
        assertEquals("kI", g.affixByRule(g.get_affixsets().get("k"), "ka", null, "fem").get("newform"));
        // ayav keeps its single source, so the affix-set rule was not added to the function.
        assertEquals(1, g.get_functions().get("ayav").source0.size());
    }

    @Test
    public void declineHistoryListsTheRuleThatChangedTheCell() {
        GFrameWork g = new GFrameWork(DECL);
        String[][] d = g.decline1("deva", "m", null);
        assertEquals("devAya", d[4][0]);
        // The history gives the affix step, "..." with the ruleset applied, then the rule that
        // changed the cell.
        assertEquals("history m4s\n\tdeva#Aya\t-applied affix: #Aya\n\t...\t-applied ruleset: sandhi\n"
                     + "\tdevAya\ta#(@(V)) -> $1 (the final a gives way to an ending in a vowel)",
                     g.historyElt("m4s"));
    }

    @Test
    public void finalRuleEndsItsRulesetAndOtherRulesDoNot() {
        GFrameWork g = new GFrameWork(DECL);
        String[][] d = g.decline1("nara", "m", null);
        // "An$" is final: the n -> R rule after it is not applied
        assertEquals("narAn", d[2][2]);
        // the non-final join rule passes and n -> R still follows
        assertEquals("nareRa", d[3][0]);
        // Here n -> R runs again after the join, giving narARAm.
        assertEquals("narARAm", d[6][2]);
    }

    @Test
    public void affixByRuleAppliesTheRuleOfTheAffixSet() {
        GFrameWork g = new GFrameWork(DECL);
        HashMap<String,String> r = g.affixByRule(g.get_affixsets().get("a-m"), "deva", null, "fem");
        assertEquals("true", r.get("passed"));
        assertEquals("devI", r.get("newform"));
        r = g.affixByRule(g.get_affixsets().get("a-m"), "agni", null, "fem");
        // "agni" does not end in a, so "passed" holds the string "false".
        assertEquals("false", r.get("passed"));
    }
}
