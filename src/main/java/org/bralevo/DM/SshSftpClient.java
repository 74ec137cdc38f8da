/*
 * Uploads one local file over SFTP. A file: URL becomes a plain path, and JSch is set up with
 * known_hosts and whichever private keys exist under ~/.ssh. An SSH session is opened, then an
 * sftp channel on it, and the file is put at the URL's path. The session is disconnected even when
 * a step throws.
 */
package org.bralevo.DM;

import java.io.File;
import java.net.URI;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Copies a local file to sftp://[user@]host[:port]/path, with the current user's keys and
 * known_hosts from ~/.ssh.
 */
public class SshSftpClient implements IFileTransfer {

	@Override
	public int put(String urlFrom, String urlTo) throws Exception {
		String from = urlFrom.startsWith("file:") ? new URI(urlFrom).getPath() : urlFrom;
		URI to = new URI(urlTo);
		String ssh = System.getProperty("user.home") + "/.ssh/";
		JSch jsch = new JSch();
		jsch.setKnownHosts(ssh + "known_hosts");
		// Only key files that exist are added, in this order.
		for (String key : new String[] { "id_ed25519", "id_ecdsa", "id_rsa" })
			if (new File(ssh + key).exists())
				jsch.addIdentity(ssh + key);
		String user = to.getUserInfo() != null ? to.getUserInfo() : System.getProperty("user.name");
		// Port 22 is used when the URL gives none, since getPort returns -1 then.
		Session session = jsch.getSession(user, to.getHost(), to.getPort() > 0 ? to.getPort() : 22);
		try {
			session.connect();
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
			sftp.put(from, to.getPath());
			sftp.disconnect();
		} finally {
			session.disconnect();
		}
		return 0;
	}
}
