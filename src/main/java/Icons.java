import java.awt.Image;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Иконки окна из ресурсов.
 *
 * Два источника в порядке предпочтения:
 *  1. icon-{16,32,48,128,256}.png — набор размеров, из которого система
 *     подберет подходящий;
 *  2. icon.png — единственная картинка, если набора нет.
 */
final class Icons {

    /** Размеры кадров, которые ищутся в ресурсах. */
    static final int[] SIZES = { 16, 32, 48, 128, 256 };

    private Icons() { }

    /** Кадры иконки по возрастанию размеров. Пустой список — если ничего не нашлось. */
    static List<Image> load() {
        List<Image> frames = new ArrayList<Image>();

        // Ascending size order, matching the list contract; missing sizes are skipped.
        for (int size : SIZES) {
            Image image = read("/icon-" + size + ".png");
            if (image != null) frames.add(image);
        }
        // icon.png is read only when no sized frame was found at all.
        if (frames.isEmpty()) {
            Image single = read("/icon.png");
            if (single != null) frames.add(single);
        }

        return frames;
    }

    private static Image read(String path) {
        try {
            // The leading slash resolves from the classpath root, not from the package of Icons.
            InputStream in = Icons.class.getResourceAsStream(path);
            if (in == null) return null;
            try {
                // ImageIO.read returns null when no reader recognises the data, which also yields
                // no frame.
                return ImageIO.read(in);
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            return null; // поврежденный PNG — кадра просто не будет
        }
    }
}
