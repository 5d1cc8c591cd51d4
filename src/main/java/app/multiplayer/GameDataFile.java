/*
 * A MessageCache whose file is the given name inside the primary cache directory; the name is kept
 * so getFile rebuilds the path on each call.
 */
package app.multiplayer;

import java.io.File;

import app.core.StorageDirs;

public class GameDataFile extends MessageCache {
	private String fileName;

	public GameDataFile(String fileName) {
		super(fileName);
		this.fileName = fileName;
	}

	@Override
	public File getFile() {
		return new File(getDirectory().getAbsolutePath(), fileName);
	}

	@Override
	public File getDirectory() {
		return StorageDirs.getInstance().getPrimaryCacheDir();
	}

	public String getFileName() {
		return fileName;
	}
}
