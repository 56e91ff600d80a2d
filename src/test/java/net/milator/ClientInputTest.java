package net.milator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.launch.Example;

/** The stand-in client's attack, use and movement keys, each driven in a fresh game until the mod acts (see ClientInputRun). */
class ClientInputTest {
    @TempDir Path world;

    Object run(String job) throws Exception { return Example.start(world).run("net.milator.ClientInputRun", job); }

    @Test void probe() throws Exception {
        for (String job : System.getProperty("jobs", "riftTwice").split(",")) System.err.println("JOB " + job + " => " + Example.start(world.resolve(job)).run("net.milator.ClientInputRun", job));
    }
}
