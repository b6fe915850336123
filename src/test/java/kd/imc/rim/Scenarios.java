package kd.imc.rim;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import kd.host.Host;
import kd.host.HostRunner;

/**
 * Runs a scenario of src/test/resources/scenarios through the host runner and returns what it printed.
 */
public final class Scenarios {
    private Scenarios() {
    }

    public static String run(String name) {
        Host.quiet = !Boolean.getBoolean("host.print");
        try {
            return HostRunner.run(new File("src/test/resources/scenarios/" + name + ".json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
