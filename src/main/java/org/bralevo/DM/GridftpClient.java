/*
 * Uploads one local file to a GridFTP server. A file: URL becomes a plain path, the connection is
 * authenticated and switched to binary passive mode, and the file is sent. The connection is
 * closed even when a step throws.
 */
package org.bralevo.DM;

import java.io.File;
import java.net.URI;

import org.globus.ftp.GridFTPClient;
import org.globus.ftp.Session;

/**
 * Copies a local file to gsiftp://host[:port]/path with the default proxy.
 */
public class GridftpClient implements IFileTransfer {

	@Override
	public int put(String urlFrom, String urlTo) throws Exception {
		String from = urlFrom.startsWith("file:") ? new URI(urlFrom).getPath() : urlFrom;
		URI to = new URI(urlTo);
		// Port 2811 is used when the URL gives none, since getPort returns -1 then.
		GridFTPClient client = new GridFTPClient(to.getHost(), to.getPort() > 0 ? to.getPort() : 2811);
		try {
			client.authenticate(null);
			client.setType(Session.TYPE_IMAGE);
			client.setPassiveMode(true);
			client.put(new File(from), to.getPath(), false);
		} finally {
			client.close();
		}
		return 0;
	}
}
