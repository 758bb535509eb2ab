package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Forwards keys and pointer ticks to the focused child and paints each child inside its own
 * rectangle.
 */
public class Container 
extends Component 
implements Measurable, ProgressListener
{
	public void notifyProgress(int command) {
		dispatchKey( command );
	}

	public void dispatchTick( int command ) {
		dispatchPointer(command);
	}
	
	public void paint(Graphics g) {
		super.paintBackground(g);
		final int size = super.childCount();
		if (size == 0) return;
		
		// store current clip for restore later
		final int clipx = g.getClipX();
		final int clipy = g.getClipY();
		final int clipw = g.getClipWidth();
		final int cliph = g.getClipHeight();
		
		for( Enumeration e = super.childrenEnumeration(); e.hasMoreElements(); ) {
			Component m = (Component) e.nextElement();
			
			// get bounds of child - set clip before child paints
			final int x = m.offsetX;
			final int y = m.offsetY;
			final int w = m.getPreferredWidth();
			final int h = m.getPreferredHeight();
			// Clips to the child's rectangle so the child cannot draw over its siblings.
			g.clipRect( x, y, w, h );

			// must get clip() after clipRect() so that translation
			// doesn't affect the result
			final int cw = g.getClipWidth();
			final int ch = g.getClipHeight();

			// move origin for child. After this call, origin (0,0) is
			// at the upper-left hand corner of the child rectangle
			if (cw > 0 && ch > 0) {
				g.translate( x, y );
				
	
				// tell child to draw; tranlated origin
				// ensures that child draws at the correct location
				m.paint( g );
				
	
				// undo move by child; restore origin to upper-left
				// of Canvas
				g.translate( -x, -y );
			}

			// undo child clipping; restore original clip
			g.setClip( clipx, clipy, clipw, cliph );
		}
		
	}

	public void handleCommand(Command t) {
		// Passes the command to this container's own command listeners, so commands travel down
		// the tree.
		notifyCommand(t);
	}

}
