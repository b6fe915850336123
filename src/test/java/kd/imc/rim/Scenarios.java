/*
 * Runs JSON scenarios from src/test/resources/scenarios through HostRunner and returns the printed
 * output, with helpers that check that output. once caches the output by scenario name so several
 * tests share one run, while run executes the scenario again on every call.
 */
package kd.imc.rim;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.host.Host;
import kd.host.HostRunner;

/**
 * Runs a scenario of src/test/resources/scenarios through the host runner and returns what it printed.
 */
public final class Scenarios {
    /**
     * Keyed by scenario name and never cleared, so a cached output lasts for the whole test JVM.
     */
    private static final Map<String, String> RUNS = new HashMap<>();

    private Scenarios() {
    }

    /** runs a scenario once for all the tests that read it */
    public static synchronized String once(String name) {
        // computeIfAbsent runs the scenario inside the lock, so concurrent callers of the same
        // name wait and then share one output.
        return RUNS.computeIfAbsent(name, Scenarios::run);
    }

    public static void has(String out, String... parts) {
        for (String part : parts) {
            // The failure message shows the missing part, a separator, then the whole output.
            assertTrue(part + "\n---\n" + out, out.contains(part));
        }
    }

    public static int count(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so a match at the very end still counts:
        // "a,b," split on "," gives 3 pieces, so 2 matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    public static List<String> zipEntries(byte[] zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    public static String run(String name) {
        // Output is quiet unless the system property host.print is true.
        Host.quiet = !Boolean.getBoolean("host.print");
        try {
            return HostRunner.run(new File("src/test/resources/scenarios/" + name + ".json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
