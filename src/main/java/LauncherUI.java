/*
 * Runs a Swing launcher window driven by a controller process over UTF-8 lines on stdin and
 * stdout. main builds the window around a writer on stdout, shows it and sends READY on the event
 * thread, then reads stdin on the main thread and passes each line to handle. handle keeps the
 * progress label state in stageText and percent and schedules all widget changes on the event
 * thread. The buttons and window closing send SET with the player name and memory in megabytes,
 * followed by VERIFY or PLAY where needed.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * Окно лаунчера на Swing в плоском стиле.
 *
 * Общается с управляющим процессом построчно через stdin/stdout в UTF-8:
 * принимает LOG, STAGE, PROG, STATE, CFG, QUIT; отправляет READY, SET, VERIFY, PLAY.
 */
public class LauncherUI extends JFrame {

    // цвета
    private static final Color BG        = new Color(0x1B1B1B);
    private static final Color PANEL     = new Color(0x242424);
    private static final Color FIELD     = new Color(0x141414);
    private static final Color TEXT      = new Color(0xDDDDDD);
    private static final Color MUTED     = new Color(0x9A9A9A);
    private static final Color ACCENT    = new Color(0x2E7D32);
    private static final Color NEUTRAL   = new Color(0x4A4A4A);
    private static final Color BAR       = new Color(0x6AAE4F); // заполнено
    private static final Color TROUGH    = new Color(0x111111); // дорожка
    private static final Color ON_BAR    = new Color(0x0E1A08); // текст на заполненном
    private static final Color ON_TROUGH = new Color(0xEDEDED); // текст на пустом

    /** Нижняя граница и шаг выбора памяти, в мегабайтах. */
    private static final int MEM_MIN_MB  = 512;
    /**
     * Serves both as the spinner step (0.5 GB) and as the multiple that snapGB rounds down to.
     */
    private static final int MEM_STEP_MB = 512;

    private final JTextArea log = new JTextArea();
    private final FlatBar bar = new FlatBar();
    private final JTextField nick = new JTextField(12);
    /** Память для игры в гигабайтах. */
    private final JSpinner mem;
    private final JButton play = new FlatButton("Играть", ACCENT);
    private final JButton verify = new FlatButton("Проверить файлы", NEUTRAL);

    /**
     * Not auto-flushing; send flushes after every line so the controller sees each command at
     * once.
     */
    private final PrintWriter out;

    // надпись на полосе прогресса: этап и процент
    private String stageText = "";
    /**
     * While -1, refreshBar shows only the stage text, with no percentage.
     */
    private int percent = -1; // -1 = процент неизвестен

    LauncherUI(PrintWriter out) {
        super("Шахтерское удовольствие | Блюкор");
        this.out = out;

        // The model works in gigabytes: it starts at 1.0, minimum 0.5, maximum 32.0 and step 0.5;
        // a CFG line later replaces the maximum.
        mem = new JSpinner(new SpinnerNumberModel(1.0, gb(MEM_MIN_MB), 32.0, gb(MEM_STEP_MB)));
        // '0.#' shows at most one decimal, which is enough for half-gigabyte steps; the quoted
        // unit is literal text.
        mem.setEditor(new JSpinner.NumberEditor(mem, "0.# 'ГБ'"));

        // при закрытии сначала сохраняем ник и память, потом выходим.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Needed because the close operation is DO_NOTHING_ON_CLOSE; without this listener the
        // window would not close at all.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                String name = nick.getText().trim();
                // SET is skipped when the name is blank, so an empty field never overwrites the
                // saved name.
                if (!name.isEmpty()) { send("SET|" + name + "|" + memoryMB()); }
                // This 250 ms pause runs on the event thread before exit, so the window is
                // unresponsive for that time.
                try { Thread.sleep(250); } catch (InterruptedException ignored) { }
                System.exit(0);
            }
        });

        // Uses the same resource lookup as the game window; with no icon resources the platform
        // default icon stays.
        List<Image> frames = Icons.load();
        if (!frames.isEmpty()) setIconImages(frames);

        getContentPane().setBackground(BG);
        setLayout(new BorderLayout());
        add(logPane(), BorderLayout.CENTER);
        add(footer(), BorderLayout.SOUTH);

        setMinimumSize(new Dimension(480, 300));
        setSize(560, 360);
        setLocationRelativeTo(null); // по центру экрана
    }

    // --- журнал ----------------------------------------------------------------------------

    /** Журнал с полосой прогресса под ним. */
    private JComponent logPane() {
        log.setEditable(false);
        log.setLineWrap(true);
        log.setWrapStyleWord(true);
        log.setBackground(FIELD);
        log.setForeground(new Color(0xBDBDBD));
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        log.setBorder(new EmptyBorder(8, 12, 8, 12));

        JScrollPane scroll = new JScrollPane(log);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(FIELD);

        JPanel pane = new JPanel(new BorderLayout());
        pane.setBackground(BG);
        pane.add(scroll, BorderLayout.CENTER);
        // The progress bar sits directly under the log, inside the same panel.
        pane.add(bar, BorderLayout.SOUTH);
        return pane;
    }

    // --- подвал: ник, память, кнопки -------------------------------------------------------

    private JComponent footer() {
        // строка с ником и памятью
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setBackground(PANEL);
        row.add(label("Имя игрока"));
        style(nick);
        row.add(nick);
        row.add(Box.createHorizontalStrut(8));
        row.add(label("Память"));
        // Only a DefaultEditor exposes its text field, so other editors are left unstyled.
        JComponent editor = mem.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            style(((JSpinner.DefaultEditor) editor).getTextField());
        }
        mem.setPreferredSize(new Dimension(104, 30));
        row.add(mem);

        // кнопки справа
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setBackground(PANEL);

        // Sends SET without checking the name, so an empty field gives a line such as "SET||1024"
        // before VERIFY.
        verify.addActionListener(e -> { send("SET|" + nick.getText().trim() + "|" + memoryMB()); send("VERIFY"); });
        play.addActionListener(e -> {
            String name = nick.getText().trim();
            // With no name, only the log prompt appears and nothing is sent.
            if (name.isEmpty()) { append("Укажите имя игрока."); return; }
            // SET goes before PLAY so the controller has the current name and memory when the game
            // starts.
            send("SET|" + name + "|" + memoryMB());
            send("PLAY");
        });

        buttons.add(verify);
        buttons.add(play);

        JPanel foot = new JPanel(new BorderLayout(0, 10));
        foot.setBackground(PANEL);
        foot.setBorder(new EmptyBorder(12, 14, 12, 14));
        foot.add(row, BorderLayout.NORTH);
        foot.add(buttons, BorderLayout.SOUTH);
        return foot;
    }

    private JLabel label(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(MUTED);
        return label;
    }

    /** Темное поле ввода с тонкой рамкой. */
    private void style(JTextField field) {
        // Resetting to the basic UI means the system look and feel set in main no longer controls
        // this field's colours.
        field.setUI(new BasicTextFieldUI()); // базовый UI, чтобы системный L&F не перекрашивал поле
        field.setOpaque(true);
        field.setBackground(FIELD);
        field.setForeground(TEXT);
        field.setCaretColor(TEXT);
        field.setSelectionColor(new Color(0x3D5E33));
        field.setSelectedTextColor(Color.WHITE);
        field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(0x3A3A3A)),
                new EmptyBorder(5, 7, 5, 7)));
    }

    // компоненты

    /** Кнопка со скругленным фоном, темнее при нажатии и светлее при наведении. */
    private static class FlatButton extends JButton {
        private final Color base;

        FlatButton(String text, Color base) {
            super(text);
            this.base = base;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setForeground(Color.WHITE);
            setFont(getFont().deriveFont(Font.BOLD, 13f));
            setBorder(new EmptyBorder(9, 20, 9, 20));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        /**
         * Switches the label to grey when disabled, since this class draws its own background.
         */
        @Override public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setForeground(enabled ? Color.WHITE : new Color(0x909090));
        }

        @Override protected void paintComponent(Graphics g) {
            Color fill;
            // Disabled is checked first, and pressed before rollover, so a held button under the
            // mouse shows the darker colour.
            if (!isEnabled())            fill = new Color(0x3A3A3A);
            else if (getModel().isPressed())  fill = base.darker();
            else if (getModel().isRollover()) fill = base.brighter();
            else                              fill = base;

            // Paints on a copy so the antialiasing hint and fill colour do not reach the text
            // drawn by super.paintComponent.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(fill);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
            g2.dispose();
            super.paintComponent(g); // надпись поверх фона
        }
    }

    /**
     * Плоская полоса прогресса: дорожка цвета TROUGH, заполненная часть цвета BAR.
     * Надпись рисуется дважды с обрезкой, чтобы на каждой части она была своего цвета.
     */
    private static class FlatBar extends JProgressBar {
        FlatBar() {
            // Values are tenths of a percent: PROG 3|8 gives 375, drawn as 37.5% of the width.
            super(0, 1000); // разрешение в десятые доли процента
            setOpaque(false);
            setBorderPainted(false);
            setStringPainted(true);
            setString("");
            setPreferredSize(new Dimension(10, 24));
        }

        /**
         * The JProgressBar constructor calls this, as does any look-and-feel switch, so the basic
         * UI stays in place either way.
         */
        @Override public void updateUI() {
            // базовый UI вместо системного: дорожку и надпись рисуем сами.
            setUI(new BasicProgressBarUI());
        }

        @Override protected void paintComponent(Graphics graphics) {
            int width = getWidth();
            int height = getHeight();
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g.setColor(TROUGH);
            g.fillRect(0, 0, width, height);

            int range = getMaximum() - getMinimum();
            // The product is taken as long to avoid int overflow; width 400 and value 375 fill 150
            // pixels, and an empty range fills nothing.
            int filled = range <= 0 ? 0 : (int) ((long) width * (getValue() - getMinimum()) / range);
            if (filled > 0) {
                g.setColor(BAR);
                g.fillRect(0, 0, filled, height);
            }

            String text = getString();
            // With no text, only the trough and fill are drawn; the copy is disposed before
            // returning.
            if (text == null || text.isEmpty()) { g.dispose(); return; }

            g.setFont(getFont().deriveFont(Font.BOLD, 12f));
            FontMetrics metrics = g.getFontMetrics();
            // Centred horizontally, but never closer than 6 pixels to the left edge when the text
            // is wider than the bar.
            int textX = Math.max(6, (width - metrics.stringWidth(text)) / 2);
            // Places the baseline so the glyphs between ascent and descent sit centred vertically.
            int textY = (height + metrics.getAscent() - metrics.getDescent()) / 2;

            // сначала часть надписи над пустой дорожкой, затем над заполненной.
            Shape clip = g.getClip();
            g.setColor(ON_TROUGH);
            // clipRect intersects with the current clip, so it must be restored before the second
            // pass or that pass would clip to an empty area.
            g.clipRect(filled, 0, width - filled, height);
            g.drawString(text, textX, textY);
            g.setClip(clip);

            g.setColor(ON_BAR);
            // A glyph crossing the fill edge is drawn half in each colour, because each pass only
            // paints its own side.
            g.clipRect(0, 0, filled, height);
            g.drawString(text, textX, textY);
            g.setClip(clip);

            g.dispose();
        }
    }

    // память

    private static double gb(int mb)   { return mb / 1024.0; }

    /** Выбранная память в мегабайтах. */
    private int memoryMB() { return (int) Math.round(((Number) mem.getValue()).doubleValue() * 1024.0); }

    /**
     * Ограничивает {@code mb} рамками [min, max], округляет вниз до кратного 512
     * и переводит в гигабайты; результат не меньше {@code min}.
     */
    private static double snapGB(int mb, int min, int max) {
        // Example: mb 3000 with min 512 and max 8192 stays 3000, floors to 5 × 512 = 2560 and
        // returns 2.5 GB.
        if (mb < min) mb = min;
        if (mb > max) mb = max;
        double snapped = gb((int) Math.floor(mb / (double) MEM_STEP_MB) * MEM_STEP_MB);
        // Guards against a min that is not a multiple of 512, where rounding down could fall below
        // it.
        return snapped < gb(min) ? gb(min) : snapped;
    }

    // протокол

    private void send(String line) { out.println(line); out.flush(); }

    /**
     * handle runs on the reader thread, so log changes are posted to the event thread; moving the
     * caret to the end scrolls to the newest line.
     */
    private void append(String line) {
        SwingUtilities.invokeLater(() -> {
            log.append(line + "\n");
            log.setCaretPosition(log.getDocument().getLength());
        });
    }

    /** Разбирает строку вида КОМАНДА|арг|арг… от управляющего процесса. */
    private void handle(String line) {
        int cut = line.indexOf('|');
        String verb = cut < 0 ? line : line.substring(0, cut);
        String rest = cut < 0 ? "" : line.substring(cut + 1);
        // The -1 limit keeps empty fields: "CFG|Steve|2048||8192" gives Steve, 2048, an empty
        // string and 8192. A line with no separator gives one empty field, so args[0] always
        // exists.
        String[] args = rest.split("\\|", -1);

        switch (verb) {
            // Uses the whole remainder, so log text may itself contain '|'.
            case "LOG":   append(rest); break;
            case "STAGE": stageText = rest; refreshBar(); break;
            case "PROG": {
                int done = parseOr(args, 0, 0), total = parseOr(args, 1, 0);
                // Missing or bad numbers become 0, so total is 0, percent becomes -1 and the label
                // shows only the stage; 3|8 gives 37.
                percent = total <= 0 ? -1 : (int) (100L * done / total);
                SwingUtilities.invokeLater(() -> bar.setValue(total <= 0 ? 0 : (int) (1000L * done / total)));
                refreshBar();
                break;
            }
            case "STATE": {
                // Buttons are enabled only when both busy and launched are "1"-free, and a missing
                // second field counts as not launched.
                boolean busy = "1".equals(args[0]);
                boolean launched = args.length > 1 && "1".equals(args[1]);
                SwingUtilities.invokeLater(() -> {
                    play.setEnabled(!busy && !launched);
                    verify.setEnabled(!busy && !launched);
                });
                if (launched) { stageText = "игра запущена"; refreshBar(); }
                break;
            }
            case "QUIT": SwingUtilities.invokeLater(() -> System.exit(0)); break;
            case "CFG": {
                String savedName = args[0];
                // Reads the name from field 0, memory from field 1 (default 1024) and the maximum
                // from field 3 (default 32768); field 2 is not read.
                int memMb = parseOr(args, 1, 1024);
                int maxMb = parseOr(args, 3, 32768);
                // Raising the maximum to at least 512 keeps the spinner maximum from falling below
                // its 0.5 GB minimum.
                if (maxMb < MEM_MIN_MB) maxMb = MEM_MIN_MB;
                final int techMax = maxMb;
                SwingUtilities.invokeLater(() -> {
                    // Fills in the saved name only when the field is empty, so text already typed
                    // is kept.
                    if (nick.getText().trim().isEmpty()) nick.setText(savedName);
                    ((SpinnerNumberModel) mem.getModel()).setMaximum(snapGB(techMax, MEM_MIN_MB, techMax));
                    // The saved memory is clamped to the same range; 3000 with that maximum
                    // becomes 2.5 GB.
                    mem.setValue(snapGB(memMb, MEM_MIN_MB, techMax));
                });
                break;
            }
            default: break;
        }
    }

    /** Обновляет надпись на полосе: этап, процент или оба сразу. */
    private void refreshBar() {
        // Produces the stage alone, "37 %", or "stage   ·   37 %"; the label is built here so the
        // posted task uses the values from this moment.
        String label = percent < 0 ? stageText
                : stageText.isEmpty() ? percent + " %" : stageText + "   ·   " + percent + " %";
        SwingUtilities.invokeLater(() -> bar.setString(label));
    }

    private static int parseOr(String[] args, int index, int fallback) {
        // Falls back on a missing index, a blank field or non-numeric text.
        try { return Integer.parseInt(args[index].trim()); } catch (Exception e) { return fallback; }
    }

    public static void main(String[] args) throws Exception {
        // Set before the window is built so the default controls take the system look, while the
        // styled fields and FlatBar reset to the basic UI.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception ignored) { /* остаемся на L&F по умолчанию */ }

        PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
        LauncherUI ui = new LauncherUI(out);
        // READY is sent only after the window is visible, from the event thread.
        SwingUtilities.invokeLater(() -> { ui.setVisible(true); ui.send("READY"); });

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) ui.handle(line);
        // End of input, such as the controller closing its pipe, shuts the launcher down.
        System.exit(0);
    }
}
