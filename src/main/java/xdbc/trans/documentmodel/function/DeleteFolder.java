package xdbc.trans.documentmodel.function;

import java.io.File;

public class DeleteFolder {
	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteDir(children[i]);
			}
		}
		return dir.delete();
	}
}
