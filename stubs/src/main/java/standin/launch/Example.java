// The example start: does Forge's part for one single-player game. It applies the mod's mixins as classes
// load, loads the mod's class, starts the integrated server in the world folder given on the
// command line and logs in one player. Each line on standard input is what the player types in chat
// ("/..." is a command); every message, action-bar text and screen title the player gets is printed.
// The game stops, saving the world, at the end of the input.
package standin.launch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Example {
    /** The mod's @Mod class and its mixin configs, named by the mod's build as a dev run names them to Forge. */
    public static final String MOD = System.getProperty("standin.mod");
    private static final String[] MIXINS = (System.getProperty("standin.mixins", "") + ",imm_ptl.mixins.json").split(",");

    private final Object game;
    private final Class<?> type;

    private Example(Object game) {
        this.game = game;
        this.type = game.getClass();
    }

    /** Applies the mixins, loads the mod (once per JVM) and starts a game in the world folder. */
    public static Example start(Path world) throws Exception {
        ClassLoader loader = TransformingLoader.boot(MIXINS);
        Class<?> singlePlayer = Class.forName("standin.game.SinglePlayer", true, loader);
        singlePlayer.getMethod("load", String.class).invoke(null, MOD);
        return new Example(singlePlayer.getConstructor(Path.class).newInstance(world));
    }

    public void type(String line) throws Exception { call("type", line); }
    public void tick() throws Exception { call("tick"); }
    public void stop() throws Exception { call("stop"); }

    /** Types a line, runs the given ticks, and returns what the player received meanwhile. */
    @SuppressWarnings("unchecked")
    public List<String> say(String line, int ticks) throws Exception {
        List<String> received = (List<String>) type.getField("received").get(game);
        int before;
        synchronized (received) { before = received.size(); }
        type(line);
        for (int i = 0; i < Math.max(1, ticks); i++) tick();
        synchronized (received) { return new ArrayList<>(received.subList(before, received.size())); }
    }

    public List<String> say(String line) throws Exception { return say(line, 1); }

    /** Runs a static method of a class loaded the way the game loads its own, with the game as argument. */
    public Object run(String className, String method) throws Exception {
        Method target = Class.forName(className, true, type.getClassLoader()).getMethod(method, type);
        try {
            return target.invoke(null, game);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
    }

    private void call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i].getClass();
        try {
            type.getMethod(method, types).invoke(game, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw e;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <world folder>");
            System.exit(2);
        }
        Example example = start(Path.of(args[0]));
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (java.io.IOException ignored) {
            }
            lines.add("\u0000");
        }, "chat input");
        input.setDaemon(true);
        input.start();
        long next = System.nanoTime();
        int gap = 0;
        for (int after = -1; after != 0; ) {
            // One line each quarter second at most, as a player types one chat line at a time.
            String line = after < 0 && gap == 0 ? lines.poll() : null;
            if (line != null) {
                gap = 5;
                if (line.equals("\u0000")) after = 20; else example.type(line);
            }
            if (gap > 0) gap--;
            example.tick();
            if (after > 0) after--;
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        example.stop();
    }
}
