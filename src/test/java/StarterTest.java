/*
 * Runs Starter.main end to end on documents written to a temporary folder and checks what it
 * produces: per-second lines on stdout, rule errors and their total on stderr, the output
 * document, the per-second plan and the durations file. Annotation values are action-location and
 * times are in milliseconds. Tier N, named Agent N - Aktion, appears as agentN.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StarterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a document with one "Agent N - Aktion" tier per array; each entry is "value start end". */
    private File eaf(String[]... agents) throws Exception {
        ElanFile doc = new ElanFile();
        for (int i = 0; i < agents.length; i++) {
            ElanFile.ElanTier tier = new ElanFile.ElanTier("Agent " + (i + 1) + " - Aktion");
            for (String entry : agents[i]) {
                // An entry is value, start and end separated by single spaces, so the value can
                // hold no space.
                String[] p = entry.split(" ");
                tier.addAnnotation(new ElanFile.ElanAnnotation(p[0], Long.parseLong(p[1]), Long.parseLong(p[2])));
            }
            doc.addTier(tier);
        }
        File f = tmp.newFile();
        try (OutputStream out = new FileOutputStream(f)) {
            doc.write(out);
        }
        return f;
    }

    /** Runs the program and returns what it printed on stdout and stderr. */
    private static String[] run(String... args) throws Exception {
        // The real streams are kept so the finally block can restore them even when main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            Starter.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {o.toString(), e.toString()};
    }

    private File twoAgents() throws Exception {
        return eaf(new String[] {"working-corr1 0 3000", "walking-corr2 3000 6500", "makeCoffee-corr2 6500 9000"},
                new String[] {"posterWatching-room205 0 5000", "walking-corr2 5000 6000"});
    }

    @Test
    public void checkingReportsEachErrorAndTheTotal() throws Exception {
        // After the valid first entry, each annotation breaks a different rule. Dancing is not
        // allowed, working moves from corr1 to corr2, room218 is not reachable from corr2, and
        // working-room218 spans only 8500 − 8000 = 500 ms.
        String[] printed = run("-f", eaf(new String[] {"working-corr1 0 2000", "dancing-corr1 2000 4000",
                "working-corr2 4000 6000", "walking-room218 6000 8000", "working-room218 8000 8500"}).getPath());
        // Seconds covered by an erroneous annotation, such as dancing at second 2, are still
        // listed.
        assertTrue(printed[0].startsWith("0 working agent1 corr1\n1 working agent1 corr1\n2 dancing agent1 corr1\n"));
        String err = printed[1];
        // The number after Error: is the second at which the offending annotation starts, e.g. 4
        // for working-corr2 at 4000 ms.
        assertTrue(err, err.contains("Error:2 Action dancing is not allowed"));
        assertTrue(err, err.contains("Error:4 Action working cannot change location from corr1 to corr2"));
        assertTrue(err, err.contains("Error:6 Location room218 is not reachable from corr2"));
        assertTrue(err, err.contains("Error:8 The annotation working-room218 in tier Agent 1 - Aktion is to short (500)"));
        assertTrue(err, err.endsWith("Found 4 errors while processing annotation file." + System.lineSeparator()));
    }

    @Test
    public void missingFilenameIsRefused() {
        // Without -f, main throws with exactly this message.
        Exception e = assertThrows(Exception.class, () -> Starter.main(new String[] {"-o", "out.eaf"}));
        assertEquals("missing filename", e.getMessage());
    }

    @Test
    public void outputHoldsALocationTierPerAgent() throws Exception {
        File out = new File(tmp.getRoot(), "out.eaf");
        run("-f", twoAgents().getPath(), "-o", out.getPath());
        ElanFile doc = new ElanFile(new FileInputStream(out), Charset.forName("UTF-8"));
        // The two action tiers come back with one Agent N - Ort tier added per agent.
        assertEquals(4, doc.getTiers().size());
        assertNotNull(doc.getTierByID("Agent 2 - Aktion"));
        List<ElanFile.ElanAnnotation> places = doc.getTierByID("Agent 1 - Ort").getAnnotations();
        // There is one location annotation per action annotation, with the same times. Agent 1's
        // two corr2 annotations stay separate.
        assertEquals(3, places.size());
        assertEquals("corr2", places.get(1).getValue());
        assertEquals(3000, places.get(1).getStartTime());
        assertEquals(6500, places.get(1).getEndTime());
        assertEquals("room205", doc.getTierByID("Agent 2 - Ort").getAnnotation(0).getValue());
    }

    @Test
    public void planHasOneLinePerSecond() throws Exception {
        File plan = new File(tmp.getRoot(), "plan.txt");
        run("-f", twoAgents().getPath(), "-p", plan.getPath());
        // Second s falls in an annotation when start ≤ s·1000 < end, so walking 3000–6500 covers
        // seconds 3 to 6 and makeCoffee begins at 7. A * marks the second an annotation starts.
        // Working shows its location, walking shows the old and the new one, and posterWatching
        // becomes watchingPoster. An agent with nothing left adds no field, as at second 6.
        assertEquals(Arrays.asList(
                "0 ,*,(working-agent1-corr1),*,(watchingPoster-agent2)",
                "1 ,,(working-agent1-corr1),,(watchingPoster-agent2)",
                "2 ,,(working-agent1-corr1),,(watchingPoster-agent2)",
                "3 ,*,(walking-agent1-corr1-corr2),,(watchingPoster-agent2)",
                "4 ,,(walking-agent1-corr1-corr2),,(watchingPoster-agent2)",
                "5 ,,(walking-agent1-corr1-corr2),*,(walking-agent2-room205-corr2)",
                "6 ,,(walking-agent1-corr1-corr2)",
                "7 ,*,(makeCoffee-agent1)",
                "8 ,,(makeCoffee-agent1)"), Files.readAllLines(plan.toPath()));
        // a gap between two annotations leaves its seconds empty
        run("-f", eaf(new String[] {"working-corr1 0 2000", "working-corr1 4000 5000"}).getPath(), "-p", plan.getPath());
        // The second run replaces the plan file rather than appending to it.
        assertEquals(Arrays.asList("0 ,*,(working-agent1-corr1)", "1 ,,(working-agent1-corr1)", "2 ", "3 ",
                "4 ,*,(working-agent1-corr1)"), Files.readAllLines(plan.toPath()));
    }

    @Test
    public void durationsCountTheSecondsOfEachAnnotation() throws Exception {
        File durations = new File(tmp.getRoot(), "durations.txt");
        run("-f", twoAgents().getPath(), "-d", durations.getPath());
        String[] lines = Files.readAllLines(durations.toPath()).toArray(new String[0]);
        // Sorting makes the check independent of line order.
        Arrays.sort(lines);
        // Each line is action, location, agent and seconds, counted as in the plan, e.g. 4 for
        // walking 3000–6500. Here posterWatching keeps its own name.
        assertArrayEquals(new String[] {"makeCoffee corr2 agent1 2", "posterWatching room205 agent2 5",
                "walking corr2 agent1 4", "walking corr2 agent2 1", "working corr1 agent1 3"}, lines);
    }
}
