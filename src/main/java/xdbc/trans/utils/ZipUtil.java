package xdbc.trans.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip of a directory tree. Every entry name is built from the prefix and the path below
 * dir, and dir itself gets no entry.
 */
public class ZipUtil {
	/**
	 * Zips everything under dir into zipFile, entries named relative to dir; a non-null
	 * basePath is put in front of every entry name. level is the deflater level (0-9).
	 */
	public static void makeDirectoryToZip(File dir, File zipFile, String basePath, int level)
			throws FileNotFoundException, IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		zos.setLevel(level);
		try {
			// A null basePath becomes "", so entry names start right below dir.
			addToZip(zos, dir, basePath == null ? "" : basePath);
		} finally {
			zos.close();
		}
	}

	private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a directory or cannot be listed. That folder then
		// adds nothing, and the zip is still written and closed.
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			String name = prefix + files[i].getName();
			if (files[i].isDirectory()) {
				// A directory entry ends in "/" so that it reads as a folder. This also keeps an
				// empty folder in the archive.
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				addToZip(zos, files[i], name + "/");
			} else {
				zos.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(files[i]);
				byte[] buf = new byte[4096];
				int n;
				// read gives -1 at end of file, which ends the loop.
				while ((n = in.read(buf)) > 0)
					zos.write(buf, 0, n);
				in.close();
				zos.closeEntry();
			}
		}
	}
}
