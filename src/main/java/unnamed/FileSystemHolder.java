/*
 * Holds one process-wide file system object, chosen when the class loads by probing which file
 * connection API the device provides. Reads and replacement all go through one lock, and
 * resetFileSystem closes the old instance before building a new one. The field stays null when
 * neither supported API is present, which isFileSystemAvailable reports.
 */
package unnamed;

public final class FileSystemHolder {

	private static Object lock = new Object();

	private static FileSystemSyncBase fileSystem = createFileSystem();

	public static FileSystemSyncBase getFileSystem() {
		synchronized (lock) {
			return fileSystem;
		}
	}

	public static boolean isFileSystemAvailable() {
		synchronized (lock) {
			return fileSystem != null;
		}
	}

	public static void resetFileSystem() {
		synchronized (lock) {
			if (fileSystem != null) {
				fileSystem.close();
			}
			fileSystem = createFileSystem();
		}
	}

	private static FileSystemSyncBase createFileSystem() {
		FileSystemSyncBase retval;
		// Each API class is probed with Class.forName before its implementation is instantiated;
		// catching Throwable also covers missing-class errors, so the probe falls through to the
		// next option.
		try {
			Class.forName("javax.microedition.io.file.FileConnection");
			retval = (FileSystemSyncBase)
					Class.forName("unnamed.FileSystemSyncBase").newInstance();
		} catch (Throwable thr) {

			Log.log(3, new StringBuffer().append(
					"Cannot load FileSystem class: javax.microedition.io.file.FileConnection: ").append(thr.toString()).toString());

			try {
				Class.forName("com.motorola.io.FileConnection");
				retval = (FileSystemSyncBase)
						Class.forName("com.calnorix.j2me.filesystem.impl.MotoFileSystem").newInstance();
			} catch (Throwable motoThr) {
				Log.log(3, new StringBuffer().append(
						"Cannot load FileSystem class: com.motorola.io.FileConnection: ").append(motoThr.toString()).toString());

				Log.log(1, "No file system access API found; continuing.");
				retval = null;
			}
		}
		return retval;
	}
}
