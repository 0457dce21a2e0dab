/*
 * Checks that Icons.load returns one image per entry of Icons.SIZES, in the same order, each as
 * wide as its size.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.util.List;

import org.junit.Test;

public class IconsTest {

    @Test public void loadsFramesInAscendingSizes() {
        List<Image> frames = Icons.load();
        assertEquals(Icons.SIZES.length, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            assertEquals(Icons.SIZES[i], frames.get(i).getWidth(null));
        }
    }
}
