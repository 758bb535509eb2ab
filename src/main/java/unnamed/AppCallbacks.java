package unnamed;

/**
 * The file types a device sheet can name, by their ids.
 */
public interface AppCallbacks {
    NamedType RINGTONES = new NamedType(2);
    NamedType WALLPAPER = new NamedType(3);
    NamedType FILES = new NamedType(8);
    NamedType VIDEOS = new NamedType(10);
    NamedType PHOTOS = new NamedType(11);
    NamedType MUSIC = new NamedType(12);
}
