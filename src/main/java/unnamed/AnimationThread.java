/*
 * Repaint loop for an AnimatedImageItem: while running and the owner's disabled flag both hold, it
 * repaints the owner's preferred area every 200 ms, printing any exception and carrying on.
 */
package unnamed;

/**
 * Repaints its owner every 200 ms to advance the animation.
 */
public final class AnimationThread
    extends Thread
{
    public boolean running;
    public final AnimatedImageItem owner;
    
    private AnimationThread(final AnimatedImageItem owner) {
        this.owner = owner;
        this.running = false;
    }
    
    public final void run() {
        while (this.running && this.owner.disabled) {
            try {
                this.owner.repaintRegion(0, 0, this.owner.getPreferredWidth(), this.owner.getPreferredHeight());
                Thread.sleep(200L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void start() {
        // Set before super.start so run's loop test sees true; nothing here clears it, so the
        // owner's paint starts the thread only once.
        this.running = true;
        super.start();
    }
    
    public AnimationThread(final AnimatedImageItem owner, final AnimationThread marker) {
        this(owner);
    }
}
