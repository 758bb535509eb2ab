/*
 * Plays the frames as an animation. The constructor sizes the item to the given width and the
 * tallest frame, and it creates an AnimationThread. The first paint starts that thread, and each
 * repaint the thread asks for draws the next frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the frames in turn, one per paint. The height is that of the tallest frame; the width is
 * the given width.
 */
public final class AnimatedImageItem
extends Component
{
    public Image[] frames;
    private int frameIndex;
    private AnimationThread animator;
    
    public AnimatedImageItem(final Image[] frames, final int width) {
        this.animator = new AnimationThread(this, null);
        this.frames = frames;
        int maxHeight = 0;
        for (int i = 0; i < frames.length; ++i) {
            final int height = frames[i].getHeight();
            if (height > maxHeight) {
                maxHeight = height;
            }
        }
        this.setPreferredSize(width, maxHeight);
        this.frameIndex = 0;
    }
    
    public final void paint(final Graphics g) {
        if (this.animator == null || !this.animator.running) {
            this.animator.start();
        }
        g.setColor(16777215);
        g.fillRect(0, 0, this.getPreferredWidth(), this.getPreferredHeight());
        // Anchor 33 is HCENTER|BOTTOM, so frames of different heights share a bottom edge centered
        // across the width; the index then wraps, e.g. with 3 frames 2 → 3 → 0.
        g.drawImage(this.frames[this.frameIndex++], this.getPreferredWidth() / 2, this.getPreferredHeight(), 33);
        if (this.frameIndex >= this.frames.length) {
            this.frameIndex = 0;
        }
    }
}
