/*
 * Runs participle derivation end to end on the table block_option_test.xml: through the
 * command-line entry selbelix.Main, through ParticipleTest.main, and through
 * GFrameWork.participle_v4 via derive. Most tests read the history lines of one derivation to
 * check one rule feature at a time: optional and drop rules, try/otherwise affix blocks, left and
 * right contexts, and mapping and function expansion. bu and nI are two fixed roots reused across
 * tests; jIv is given inline. read and inputs are also used by the other participle tests.
 */
package org.torneren.gframework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParticipleProgramTest {

    /**
     * Shared with ParticipleInputTest, which reads the same table and input files.
     */
    static final String TABLE = "gframe/gframework1/block_option_test.xml";
    static final String INPUTS = "gframe/gframework1/participletest/block_option_test1.xml";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String read(File f) throws Exception {
        // Reads the whole file as UTF-8, so results compare as Java strings.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The input stems of participle_v4. */
    static HashMap<String,String> inputs(String pre, String root, String dproot, String vlexid,
                                         String present, String future, String passive) {
        // A HashMap, so put order is irrelevant; each caller passes all seven keys, with "" where
        // there is no prefix.
        HashMap<String,String> in = new HashMap<String,String>();
        in.put("pre", pre);
        in.put("root", root);
        in.put("dproot", dproot);
        in.put("vlexid", vlexid);
        in.put("present", present);
        in.put("future", future);
        in.put("passive", passive);
        return in;
    }

    /** participle_v4 on the shipped table, its lines joined by newlines. */
    static String derive(String pre, String root, String dproot, String vlexid,
                         String present, String future, String passive) {
        // A new GFrameWork per call, so no state carries from one derivation into the next.
        GFrameWork g = new GFrameWork(TABLE);
        ArrayList<String> lines = g.participle_v4(inputs(pre, root, dproot, vlexid, present, future, passive));
        // The trailing newline lets asserts match "...\n" on the last line as well.
        return String.join("\n", lines) + "\n";
    }

    static String bu() {
        // Arguments in order: pre, root, dproot, vlexid, present, future, passive.
        return derive("", "BU", "B/U", "v1a", "Bava", "Bavizya", "BUya");
    }

    static String nI() {
        return derive("", "nI", "R~I;Y", "v1am", "naya", "nezya", "nIya");
    }

    @Test
    public void mainDerivesEachRootWithHistories() throws Exception {
        File out = tmp.newFile("out.txt");
        // Three arguments: the inputs file, the output path, the rules table.
        selbelix.Main.main(new String[] {INPUTS, out.getPath(), TABLE});
        String s = read(out);
        // The output starts with "run:", the table path and a blank line, then the numbered
        // examples.
        assertTrue(s.startsWith("run:\n" + TABLE + "\n\nExample 1\n"));
        assertTrue(s.contains("Example 3\npre=deva-, root=jIv"));
        assertTrue(s.contains("c=present  ==> Bavat\n"));
        assertTrue(s.contains("\tBavat\t(a#a) -> a (thematic a absorbs the a of the affix)\n"));
        assertTrue(s.contains("==> deva-jIvitum\n"));
        // the doubled backslash of the dproot goes through the table as "~" and comes back
        assertTrue(s.contains("dproot=R\\\\I;Y,"));
        assertFalse(s.contains("~"));
    }

    @Test
    public void participleTestMainWritesItsOutFile() throws Exception {
        // ParticipleTest.main takes no arguments and writes to this fixed path in the source tree;
        // deleting it first keeps an old file from passing the test.
        File out = new File("gframe/gframework1/participletest/block_option_test1.out");
        out.delete();
        ParticipleTest.main(new String[0]);
        String s = read(out);
        assertTrue(s.contains("Example 2\npre=, root=nI"));
        assertTrue(s.contains("==> nezyamARa\n"));
    }

    @Test
    public void optionalRuleKeepsBothFormsAndDropRuleRemovesItsForm() {
        String s = bu();
        // Both forms are joined with "/"; the history numbers the optional variant "(2)" and tags
        // the rule [OPTIONAL].
        assertTrue(s.contains("c=gerundive  ==> Bavya/BAvya\n"));
        assertTrue(s.contains("\tBAv#ya (2)\t(av#ya$) -> Av#ya for ^ger$ [OPTIONAL]"));
        // BU has no marker, so its middle participles are dropped; nI keeps them
        assertTrue(s.contains("lexid=prmp, affix=mAna, vlexid=null, c=present  ==> \n"));
        assertTrue(s.contains("\tBava#mAna\t(#mAna$) -> #mAna for ^(prmp|fmp)$, ^[^;]*$|;/ [DROP]"));
        assertTrue(nI().contains("lexid=prmp, affix=mAna, vlexid=null, c=present  ==> nayamAna\n"));
    }

    @Test
    public void affixBlockOtherwiseRunsOnlyWhenNoTryMemberPassed() {
        // the affix rule of the try section
        String s = bu();
        // "(rule)" as the affix kind marks an affix produced by the rule of the try section.
        assertTrue(s.contains("(rule): form=BU#ta, lexid=ppp, affix=ta, vlexid=null, c=ppp  ==> BUta\n"));
        assertFalse(s.contains("form=BU#ita"));
        // the suffix of the try section, for an anit root
        s = nI();
        assertTrue(s.contains("(suffix): form=nI#ta, lexid=ppp, affix=ta, vlexid=null, c=ppp  ==> nIta\n"));
        assertFalse(s.contains("form=nI#ita"));
        // no try member passes: the otherwise section
        s = derive("", "jIv", "j/Iv;/a", "v1a", "jIva", "jIvizya", "jIvya");
        assertTrue(s.contains("(suffix): form=jIv#ita, lexid=ppp, affix=ita, vlexid=null, c=ppp  ==> jIvita\n"));
        // For jIv no try member passed, so no "(rule)" line appears at all.
        assertFalse(s.contains("(rule)"));
    }

    @Test
    public void contextsAreKeptAroundTheChange() {
        // lcontext and rcontext: only the n between them changes
        String s = nI();
        // Groups 1 and 3 are copied back by $1 and $3, so only the n between them becomes R.
        assertTrue(s.contains("\tnezyamARa\t([rzfF]@(NATI)*)(n)(@(V)) -> $1R$3"));
        // rcontext alone: the #y after the o stays
        assertTrue(bu().contains("\tBav#ya\t(o)(#y) -> av$2"));
    }

    @Test
    public void macroMappingAndFunctionAreExpanded() {
        String s = bu();
        assertTrue(s.contains("c=infinitive  ==> Bavitum\n"));
        // %(guna(U)) through the mapping, then !(ayav(o)) through the function, matched by @(V)
        assertTrue(s.contains("\tBo#itum\t([iIuU])# -> %(guna($1))#"));
        assertTrue(s.contains("\tBav#itum\t([eo])#(@(V)) -> !(ayav($1))#$2"));
        assertTrue(nI().contains("c=infinitive  ==> netum\n"));
    }

    @Test
    public void mainWithWrongArgumentCountPrintsUsageAndExits1() throws Exception {
        // A child JVM is used so the exit status can be observed without ending the test run.
        String java = System.getProperty("java.home") + "/bin/java";
        // The classpath is relative, so the test needs compiled classes and must run from the
        // project root.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", "target/classes", "selbelix.Main", "one");
        // Merging stderr captures the usage line whichever stream it is written to.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor());
        assertEquals("usage:  java -jar selbeLix.jar <inputs.xml> <output> <rules.xml>\n", s);
    }
}
