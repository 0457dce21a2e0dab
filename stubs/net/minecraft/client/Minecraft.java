/*
 * main here only prints its arguments and directory, then opens an empty frame that exits on
 * closing.
 */
package net.minecraft.client;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import org.lwjgl.opengl.Display;

/**
 * Заглушка клиента игры: настоящий клиент — целая программа, здесь ее нет.
 * Только то, что трогает BluecoreBoot: статическое поле каталога, метод, который
 * его отдает, и main, открывающий пустое окно вместо игры.
 */
public class Minecraft {

    /** Каталог игры; по умолчанию — свой, в домашнем каталоге. */
    private static File gameDir = new File(System.getProperty("user.home"), ".minecraft");

    public static File getGameDir() { return gameDir; }

    public static void main(String[] args) {
        System.out.println("клиент: аргументы " + Arrays.toString(args) + ", каталог " + getGameDir());
        if (GraphicsEnvironment.isHeadless()) return; // без дисплея окна не будет

        Frame window = new Frame("Игра");
        window.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { System.exit(0); }
        });
        window.setSize(320, 240);
        window.setVisible(true);
        Display.create();
    }
}
