package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Interface fields initialise in declaration order, so the getFont calls below always run in
 * exactly the order written.
 */
public interface FontSet {
    // We cache a single default font instance
    public static final Font defaultFont = Font.getDefaultFont();

    // SECTION: cached font instances

    // We cache a single bold default font instance
    public static final Font boldFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());

    // Medium font in the default style; the bold medium font is allocated first
    static final Font styledFont = FontInit.createStyledFont();

    // Static interface methods do not survive the emulator's class rewriting, so they live here.
    final class FontInit {
    static Font createStyledFont() {
        // The bold medium font is requested and discarded before the default-style medium font is
        // returned.
        Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM); // cache bold
        return Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), Font.SIZE_MEDIUM);
    }

    static Font createStyledFontRef() {
        // The plain default-size font is requested for its effect only; styledFont is already
        // initialised at this point.
        Font.getFont(defaultFont.getFace(), Font.STYLE_PLAIN, defaultFont.getSize());
        return styledFont;
    }

    static boolean initFontCache() {
        // The result is discarded; only the request matters.
        Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        return true;
    }
    }

    // Small plain font
    public static final Font smallFont = 
        Font.getFont(defaultFont.getFace(), Font.STYLE_PLAIN, 8);
    static final Font smallFontRef = smallFont;

    // Plain font of the default size is allocated before reusing the styled font
    static final Font styledFontRef = FontInit.createStyledFontRef();

    // and pre-cache commonly used fonts
    static final boolean fontCacheReady = FontInit.initFontCache();

}
