package org.torneren.gframework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class RuleEngineTest {

    static final String DECL = "gframetest/decl.xml";

    @Test
    public void declineHistoryListsTheRuleThatChangedTheCell() {
        GFrameWork g = new GFrameWork(DECL);
        String[][] d = g.decline1("deva", "m", null);
        assertEquals("devAya", d[4][0]);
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
        assertEquals("narARAm", d[6][2]);
    }

    @Test
    public void affixByRuleAppliesTheRuleOfTheAffixSet() {
        GFrameWork g = new GFrameWork(DECL);
        HashMap<String,String> r = g.affixByRule(g.get_affixsets().get("a-m"), "deva", null, "fem");
        assertEquals("true", r.get("passed"));
        assertEquals("devI", r.get("newform"));
        r = g.affixByRule(g.get_affixsets().get("a-m"), "agni", null, "fem");
        assertEquals("false", r.get("passed"));
    }
}
