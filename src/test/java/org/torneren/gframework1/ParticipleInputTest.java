/*
 * Tests ParticipleInput, which joins a principal-parts XML file with a second root file and stem
 * files into participle inputs, and ParticipleTest.test1_with_check, which compares derived forms
 * with principal parts. Every output goes to a JUnit temporary folder and is read back as UTF-8
 * text through ParticipleProgramTest.read. The shipped files under gframe/dpprep serve only as
 * inputs or as expected output.
 */
package org.torneren.gframework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.torneren.gframework1.ParticipleProgramTest.read;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParticipleInputTest {

    static final String PP = "gframe/dpprep/PrincParts20100923.xml";
    static final String DPSH = "gframe/dpprep/mdhp_sharf_hyman.xml";

    /**
     * TemporaryFolder gives each test fresh files and removes them after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void joinWritesCompleteRowsAsParticipleInputs() throws Exception {
        File joined = tmp.newFile("pparts2.xml");
        File inputs = tmp.newFile("princparts_input.xml");
        // Five input paths, then two outputs in order: the joined table and the participle-input
        // file.
        ParticipleInput.join_princparts_dp_stems(PP, DPSH, "conj/stems/deshroots-pre.xml",
            "conj/stems/deshroots-pre-passive.xml", "conj/stems/deshroots-fut.xml",
            joined.getPath(), inputs.getPath());
        String s = read(inputs);
        // Each doubled backslash in the Java literal stands for one backslash in the file, so the
        // dproot holds two.
        assertTrue(s.contains("<r><pre></pre><root>nI</root><dproot>R\\\\I;Y</dproot><vlexid>v1am</vlexid>"
                              + "<present>naya</present><passive>nIya</passive><future>nezya</future></r>"));
        // pac is written to the joined file under a missing marker but kept out of the input file.
        assertFalse(s.contains("pac"));
        s = read(joined);
        assertTrue(s.contains("<stems><!--missing--> <r><pre></pre><root>pac</root><dproot>qu`p^ac;z</dproot>"));
        assertTrue(s.endsWith("</pparts1>\n"));
    }

    @Test
    public void makeScharfHymanWritesTheShippedFile() throws Exception {
        File out = tmp.newFile("shdp.xml");
        ParticipleInput.makeScharf_Hyman("gframe/dpprep/mdhp.xml", out.getPath());
        // The whole output must equal the shipped file, so any change in its formatting fails this
        // test.
        assertEquals(read(new File(DPSH)), read(out));
    }

    @Test
    public void applyAccentMarksTheFirstVowel() {
        // Per these cases a mark is put before the first vowel: "/" for 'u', two backslashes for
        // 'a', "^" for 's'; an unknown letter or a word like "Y" comes back unchanged.
        assertEquals("B/U", ParticipleInput.applyAccent('u', "BU"));
        assertEquals("R\\\\I", ParticipleInput.applyAccent('a', "RI"));
        assertEquals("p^ac", ParticipleInput.applyAccent('s', "pac"));
        assertEquals("pac", ParticipleInput.applyAccent('x', "pac"));
        assertEquals("Y", ParticipleInput.applyAccent('u', "Y"));
    }

    @Test
    public void joinPrincpartsDpWritesItsWholeFile() throws Exception {
        File out = tmp.newFile("pparts1.xml");
        ParticipleInput.join_princparts_dp(PP, DPSH, out.getPath());
        String s = read(out);
        // Each row carries sid, cl, v, root and dproot attributes.
        assertTrue(s.contains("<r sid=\"1.996\" cl=\"1\" v=\"am\" root=\"pac\" dproot=\"qu`p^ac;z\""));
        assertTrue(s.endsWith("</row>\n</pparts1>\n"));
    }

    @Test
    public void checkMarksDerivedLinesAgainstPrincipalParts() throws Exception {
        // BU's prap changed, jIv's row left out
        String pp = read(new File(PP)).replace("<prap>Bavat</prap>", "<prap>Bavant</prap>")
            .replaceAll(" <row><Root>jIv</Root>.*\n", "");
        File ppFile = tmp.newFile("pp.xml");
        Files.write(ppFile.toPath(), pp.getBytes(StandardCharsets.UTF_8));
        File out = tmp.newFile("check.out");
        // The last argument false suppresses the history lines, as the final assert checks.
        ParticipleTest.test1_with_check(ParticipleProgramTest.INPUTS, ppFile.getPath(), out.getPath(),
                                        ParticipleProgramTest.TABLE, false);
        String s = read(out);
        assertTrue(s.contains("c=present  ==> Bavat PROB: Bavant\n"));
        assertTrue(s.contains("c=future  ==> nezyamARa OK\n"));
        assertTrue(s.contains("c=infinitive  ==> deva-jIvitum\n"));
        // no history lines
        assertFalse(s.contains("history"));
    }
}
