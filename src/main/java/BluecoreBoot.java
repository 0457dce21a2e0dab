import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Точка входа перед клиентом Minecraft.
 *
 *  1. startWindowWatcher() — когда окно игры поднялось, пишет маркер в stdout
 *     и, если не отключено через -Dbluecore.icon=off, ставит окну иконки;
 *  2. setDataDir() — подставляет значение -Dbluecore.dir в статическое поле
 *     типа java.io.File у клиента.
 * Затем вызывает main клиента.
 */
public final class BluecoreBoot {

    /**
     * Upper bound for awaitDisplay: at POLL_MS = 250 this is at most 240 polls before giving up.
     */
    private static final long WAIT_MS = 60_000; // сколько ждем появления окна игры
    private static final long POLL_MS = 250;

    /** Строка в stdout — сигнал, что окно игры открыто. */
    static final String WINDOW_MARK = "bluecore: окно игры открыто";

    /**
     * Переключает stdout и stderr на UTF-8 вне зависимости от настроек системы,
     * чтобы русский вывод не превращался в «????».
     */
    private static void speakUTF8() {
        try {
            // Wraps the raw descriptors with autoflush on, so each println, including WINDOW_MARK,
            // reaches the pipe at once in UTF-8.
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8"));
        } catch (UnsupportedEncodingException ignored) {
            // остаемся на кодировке по умолчанию
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs first so that everything printed later, by this class or by the client, goes
        // through the UTF-8 streams.
        speakUTF8();

        // иконки не ставятся при -Dbluecore.icon=off
        try { startWindowWatcher(!"off".equalsIgnoreCase(System.getProperty("bluecore.icon", "on")));
        } catch (Throwable ignored) { }

        // класс клиента берется по имени, без импорта на компиляции.
        Class<?> game = Class.forName("net.minecraft.client.Minecraft");

        // Class.forName has already initialized the class, so static initializers have run; this
        // overwrites whatever they stored in the field, before main runs.
        setDataDir(game, System.getProperty("bluecore.dir"));

        // The cast makes args a single argument of main rather than the varargs array of invoke.
        game.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /**
     * Записывает каталог в первое статическое поле типа java.io.File у клиента —
     * поле ищется по типу, а не по имени.
     */
    private static void setDataDir(Class<?> game, String dir) {
        // With no property or an empty one, the client keeps its own directory.
        if (dir == null || dir.isEmpty()) return;

        File path = new File(dir);
        try {
            // The result is ignored: an existing directory and one that cannot be created both
            // continue to the field assignment.
            path.mkdirs(); // должна существовать к моменту обращения игры

            boolean set = false;
            // getDeclaredFields has no defined order, so "first" means first in whatever order the
            // JVM returns them.
            for (Field field : game.getDeclaredFields()) {
                if (field.getType() == File.class && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    // A static final field makes set throw; the catch below reports it, and the
                    // verification step is skipped.
                    field.set(null, path);
                    set = true;
                    break;
                }
            }
            if (!set) {
                System.err.println("bluecore: в клиенте не нашлось статического поля File"
                        + " — каталог игры подменить нечем");
                return;
            }

            // Runs only after the field was assigned.
            reportDataDir(game, path);
        } catch (Throwable t) {
            System.err.println("bluecore: не смог посадить игру в " + path + ": " + t);
        }
    }

    /**
     * Проверяет, прижилась ли подмена: вызывает первый статический метод класса
     * без параметров, который возвращает File, и сравнивает результат с ожидаемым.
     */
    private static void reportDataDir(Class<?> game, File expected) {
        // Only the first matching method is invoked, whatever it returns; if none matches, nothing
        // is printed.
        for (Method m : game.getDeclaredMethods()) {
            if (m.getParameterTypes().length != 0) continue;
            if (m.getReturnType() != File.class) continue;
            if (!Modifier.isStatic(m.getModifiers())) continue;
            try {
                m.setAccessible(true);
                Object actual = m.invoke(null);
                // File.equals compares paths as written, so a relative property value against an
                // absolute result is reported as not substituted.
                if (expected.equals(actual)) {
                    System.err.println("bluecore: каталог игры — " + expected);
                } else {
                    System.err.println("bluecore: каталог игры не подменился,"
                        + " клиент считает своим " + actual);
                }
            } catch (Throwable ignored) {
                // проверить не удалось — просто пропускаем
            }
            return;
        }
    }

    /**
     * Фоновый поток: ждет окно игры, пишет {@link #WINDOW_MARK} и при
     * {@code clientIcon} ставит иконки всем окнам.
     */
    private static void startWindowWatcher(final boolean clientIcon) {
        Thread thread = new Thread("bluecore-window") {
            @Override public void run() {
                // Headless means no window and no marker line at all.
                if (GraphicsEnvironment.isHeadless()) {
                    return; // без дисплея смотреть не на что
                }
                if (!awaitDisplay()) {
                    return; // окно так и не появилось
                }

                // The marker is printed even when icons are disabled or none are found. Flushing
                // here means a reader of stdout sees it at once.
                System.out.println(WINDOW_MARK);
                System.out.flush();

                if (!clientIcon) return;

                final List<Image> icons = Icons.load();
                if (icons.isEmpty()) return;

                // Frames are touched on the event thread; every frame the process has at that
                // moment gets the icons.
                EventQueue.invokeLater(new Runnable() {
                    @Override public void run() {
                        for (Frame frame : Frame.getFrames()) {
                            try {
                                frame.setIconImages(icons);
                            } catch (Throwable ignored) {
                                // окно остается с прежней иконкой
                            }
                        }
                    }
                });
            }
        };
        // The watcher never keeps the JVM alive after the client exits.
        thread.setDaemon(true); // не мешаем JVM завершиться

        thread.start();
    }

    /** Ждет LWJGL {@code Display.isCreated()==true}; {@code false} по сроку, прерыванию или ошибке. */
    private static boolean awaitDisplay() {
        Method created;
        try {
            created = Class.forName("org.lwjgl.opengl.Display").getMethod("isCreated");
        } catch (Throwable t) {
            // Класс Display не нашли — просто выжидаем паузу.
            return sleep(5_000);
        }
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            // Sleeps before the first check, so the earliest success comes after 250 ms.
            if (!sleep(POLL_MS)) return false; // прервали — отказываемся
            try {
                if (Boolean.TRUE.equals(created.invoke(null))) return true;
            } catch (Throwable t) {
                // Any reflection error ends the wait as a failure, with no marker.
                return false;
            }
        }
        return false;
    }

    /** Засыпает на {@code ms}; {@code false}, если поток прервали. */
    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's code can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private BluecoreBoot() { }
}
