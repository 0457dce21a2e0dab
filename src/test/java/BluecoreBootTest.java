/*
 * Runs BluecoreBoot in a child JVM over the client stub and checks what it prints. With
 * bluecore.dir set, the directory must be created, passed to the client with the arguments and
 * announced on stderr; without it the stub's default under user.home stays and nothing is
 * announced. headless runs the child to exit with no display, capturing both streams in temp
 * files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BluecoreBoot перед заглушкой клиента из stubs/, в дочерней JVM. */
public class BluecoreBootTest {

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test(timeout = 60_000) public void launchesClientInDataDirectory() throws Exception {
        File game = new File(temp.getRoot(), "game");
        String[] run = headless("-Dbluecore.dir=" + game, "BluecoreBoot", "--username", "Steve");
        assertTrue(game.isDirectory());
        // Arrays.toString prints the client's arguments as "[--username, Steve]", hence the inner
        // substring; the message argument shows the whole output on failure.
        assertTrue(run[0], run[0].contains("--username, Steve") && run[0].contains(game.toString()));
        assertTrue(run[1], run[1].contains("bluecore: каталог игры — " + game));

        run = headless("BluecoreBoot", "--username", "Steve");
        assertTrue(run[0], run[0].contains(System.getProperty("user.home")));
        assertFalse(run[1], run[1].contains("каталог игры"));
    }

    @Test(timeout = 60_000) public void watcherMarksGameWindow() throws Exception {
        Process process = LauncherUITest.jvm("BluecoreBoot").start();
        try {
            BufferedReader out = LauncherUITest.reader(process);
            assertTrue(out.readLine().startsWith("клиент:"));
            assertEquals(BluecoreBoot.WINDOW_MARK, out.readLine());
        } finally {
            // The stub's window only exits the JVM on closing, so without this the child would
            // keep running.
            process.destroy();
        }
        // Headless, the stub returns before creating a window, so the mark never appears.
        assertFalse(headless("BluecoreBoot")[0].contains(BluecoreBoot.WINDOW_MARK));
    }

    /** Дочерняя JVM без дисплея, до конца; stdout и stderr в UTF-8. */
    private String[] headless(String... args) throws Exception {
        File out = temp.newFile(), err = temp.newFile();
        String[] command = new String[args.length + 1];
        // The headless flag goes first so it lands before the main class and is read as a JVM
        // option.
        command[0] = "-Djava.awt.headless=true";
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, LauncherUITest.jvm(command).redirectOutput(out).redirectError(err).start().waitFor());
        return new String[] {
            new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
            new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8) };
    }
}
