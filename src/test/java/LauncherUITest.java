/*
 * Drives LauncherUI through its line protocol: handle is called by reflection with inbound lines,
 * and whatever the window writes to its PrintWriter lands in sent. Each in-process test gets a
 * fresh window, disposed afterwards, and waits on the Swing event queue before asserting. Tests
 * that need the real main start a child JVM through jvm and talk over its standard streams.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Окно лаунчера: протокол, кнопки и закрытие. */
public class LauncherUITest {

    private final StringWriter sent = new StringWriter();
    private LauncherUI ui;

    @Before public void open() {
        ui = new LauncherUI(new PrintWriter(sent));
    }

    @After public void close() {
        ui.dispose();
    }

    /**
     * The launcher's main announces READY on stdout and must exit with 0 after QUIT arrives on its
     * stdin.
     */
    @Test(timeout = 30_000) public void mainSaysReadyAndQuits() throws Exception {
        Process launcher = jvm("LauncherUI").start();
        BufferedReader in = reader(launcher);
        assertEquals("READY", in.readLine());
        Writer stdin = new OutputStreamWriter(launcher.getOutputStream(), StandardCharsets.UTF_8);
        stdin.write("QUIT\n");
        stdin.flush();
        assertEquals(0, launcher.waitFor());
    }

    /**
     * Only the first separator splits the command; the rest, pipes included, is logged as one
     * line.
     */
    @Test public void logKeepsSeparators() throws Exception {
        handle("LOG|a|b");
        assertEquals("a|b\n", find(JTextArea.class).getText());
    }

    @Test public void progressShowsStageAndPercent() throws Exception {
        JProgressBar bar = find(JProgressBar.class);
        handle("STAGE|Загрузка");
        // 3 of 8 is 0.375, shown as the value 375 and, truncated, as 37 %; a zero total below
        // leaves only the stage name.
        handle("PROG|3|8");
        assertEquals("Загрузка   ·   37 %", bar.getString());
        assertEquals(375, bar.getValue());
        handle("PROG|1|0");
        assertEquals("Загрузка", bar.getString());
    }

    /**
     * Each STATE flag alone disables both buttons; the second also puts the game-running text in
     * the bar.
     */
    @Test public void stateTogglesButtons() throws Exception {
        handle("STATE|1|0");
        assertFalse(button("Играть").isEnabled() || button("Проверить файлы").isEnabled());
        handle("STATE|0|0");
        assertTrue(button("Играть").isEnabled() && button("Проверить файлы").isEnabled());
        handle("STATE|0|1");
        assertFalse(button("Играть").isEnabled() || button("Проверить файлы").isEnabled());
        assertEquals("игра запущена", find(JProgressBar.class).getString());
    }

    @Test public void configFillsNameAndMemory() throws Exception {
        JSpinner mem = find(JSpinner.class);
        // The test expects 3000 to show as 2.5 and 6000 to set the spinner maximum to 5.5.
        handle("CFG|Steve|3000|x|6000");
        assertEquals("Steve", find(JTextField.class).getText());
        assertEquals(2.5, (Double) mem.getValue(), 0);
        assertEquals(5.5, (Double) ((SpinnerNumberModel) mem.getModel()).getMaximum(), 0);

        find(JTextField.class).setText("Alex");
        // A later CFG keeps a name the user has already typed, and a value above the maximum is
        // held at 5.5.
        handle("CFG|Steve|9000|x|6000");
        assertEquals("Alex", find(JTextField.class).getText());
        assertEquals(5.5, (Double) mem.getValue(), 0);
    }

    @Test public void playNeedsName() throws Exception {
        click("Играть");
        assertEquals("", sent.toString());
        assertEquals("Укажите имя игрока.\n", find(JTextArea.class).getText());

        find(JTextField.class).setText("Steve");
        // With a name set, the click sends the settings first, then the command; 1024 comes from
        // the untouched spinner.
        click("Играть");
        assertEquals(Arrays.asList("SET|Steve|1024", "PLAY"), sentLines());
    }

    @Test public void verifySendsSettings() throws Exception {
        find(JTextField.class).setText("Steve");
        click("Проверить файлы");
        assertEquals(Arrays.asList("SET|Steve|1024", "VERIFY"), sentLines());
    }

    /**
     * Runs this class's main in a child: closing the window must send the settings once more and
     * exit with 0.
     */
    @Test(timeout = 30_000) public void closingSavesSettings() throws Exception {
        Process launcher = jvm(LauncherUITest.class.getName()).start();
        BufferedReader in = reader(launcher);
        assertEquals("READY", in.readLine());
        assertEquals("SET|Steve|1024", in.readLine());
        assertEquals(0, launcher.waitFor());
    }

    /** Дочерняя JVM для closingSavesSettings: main лаунчера, затем ник и закрытие окна. */
    public static void main(String[] args) throws Exception {
        // Polls every 100 ms until a LauncherUI frame is showing, then on the event thread types a
        // name and sends WINDOW_CLOSING, as a user closing the window would; it stops after the
        // first such frame.
        Thread closer = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(100);
                    for (Frame frame : Frame.getFrames()) {
                        if (!(frame instanceof LauncherUI) || !frame.isShowing()) continue;
                        SwingUtilities.invokeLater(() -> {
                            ((JTextField) find(frame, c -> c instanceof JTextField)).setText("Steve");
                            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                        });
                        return;
                    }
                }
            } catch (InterruptedException ignored) { }
        });
        closer.setDaemon(true);
        closer.start();
        LauncherUI.main(args);
    }

    // помощники

    /** Дочерняя JVM на тестовом classpath. */
    static ProcessBuilder jvm(String... args) {
        List<String> command = new ArrayList<String>();
        // Uses the java binary and class path of the running JVM, so the child sees the test
        // classes and stubs; args follow, so JVM options must precede the main class, and the
        // child's stderr goes to this test's output.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
    }

    static BufferedReader reader(Process process) {
        return new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    private void handle(String line) throws Exception {
        // handle is looked up by name and made accessible, as the tests call it directly rather
        // than through stdin.
        Method handle = LauncherUI.class.getDeclaredMethod("handle", String.class);
        handle.setAccessible(true);
        handle.invoke(ui, line);
        // handle may post updates to the event thread; an empty invokeAndWait returns only after
        // those queued before it have run.
        SwingUtilities.invokeAndWait(() -> { }); // дождаться обновлений окна
    }

    private void click(String text) throws Exception {
        // Clicks on the event thread, as Swing needs; the second empty task waits out whatever the
        // click queued.
        SwingUtilities.invokeAndWait(() -> button(text).doClick());
        SwingUtilities.invokeAndWait(() -> { }); // дождаться записи в журнал
    }

    private List<String> sentLines() {
        // \R splits on any line break, so the separator the PrintWriter uses doesn't matter; an
        // empty sent gives one empty string.
        return Arrays.asList(sent.toString().split("\\R"));
    }

    private JButton button(String text) {
        return (JButton) find(ui, c -> c instanceof JButton && text.equals(((JButton) c).getText()));
    }

    private <T extends Component> T find(Class<T> type) {
        // Takes the first match in depth-first order, so each type the tests look up is assumed to
        // occur once or first.
        return type.cast(find(ui, type::isInstance));
    }

    /** Первый компонент дерева, подходящий под условие. */
    private static Component find(Container in, Predicate<Component> match) {
        for (Component c : in.getComponents()) {
            if (match.test(c)) return c;
            if (c instanceof Container) {
                Component found = find((Container) c, match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
