package org.lwjgl.opengl;

/**
 * Заглушка LWJGL 2 Display: настоящему нужны нативные библиотеки и OpenGL.
 * Только отметка, что окно игры создано.
 */
public class Display {

    private static volatile boolean created;

    /**
     * LWJGL 2 opens an OpenGL window here; this stub only sets the flag.
     */
    public static void create() { created = true; }

    public static boolean isCreated() { return created; }
}
