package unnamed;

import java.util.Enumeration;

public class GridLayout extends Container {
  public int columns;
  public boolean focusWrap;
	
  /**
   * Adds the child component with both extra arguments set to 0.
   * @param element  Child component.
   */
  public void layoutCell(Component element) {
    addChild(element,0,0);
  }
  
  /**
   * Stacks the child components vertically, fitting their sizes into
   * this container.
   */
	public void onEnter() {
    // Children stack top-down. Height is clipped to the space left, and a too-wide child is shrunk
    // to w. With visibility 0 a narrower child is centred (w 100, width 60 gives x 20); otherwise
    // x is 3.
    int y = 0, _w, _h;
    int h = getPreferredHeight(), w    = getPreferredWidth(),
        centredX= 0, spareWidth = 0;
    for(Enumeration e=childrenEnumeration(); e.hasMoreElements();){
      Component element = (Component)e.nextElement();
      _h  = element.getPreferredHeight();
      _w  = element.getPreferredWidth();
      centredX  = 0;
      int _x;
      spareWidth = w - _w;
      if (y+_h > h) {_h = h - y;}
      if (spareWidth < 0) { _w = w;}
      else 
        if (spareWidth>0) {
          centredX = spareWidth/2;
        }
      switch(element.visibility) {
        case 0: _x=centredX; break;
        default : _x=3; break;
      }
      element.setOffset(_x,y);
      element.setPreferredSize(_w,_h);
      y += _h;
    }
  }
  
}
