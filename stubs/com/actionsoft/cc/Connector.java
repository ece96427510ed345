/*
 * Stand-in for the host platform's Connector (the real host cannot be had here): VFS binds a uuid
 * to a local file or folder, named by "<uuid>.folder" in the stand-in settings (see Bindings).
 */
package com.actionsoft.cc;

import java.io.File;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;

public class Connector {
	public static class VFS {
		private final FileObject fileObject;

		private VFS(FileObject fileObject) {
			this.fileObject = fileObject;
		}

		public static VFS binding(String uuid) throws CCException {
			String path = Bindings.get(uuid, "folder", true);
			try {
				return new VFS(org.apache.commons.vfs.VFS.getManager().resolveFile(new File(path).getAbsolutePath()));
			} catch (FileSystemException e) {
				throw new CCException(e.getMessage());
			}
		}

		public FileObject getFileObject() {
			return fileObject;
		}
	}
}
