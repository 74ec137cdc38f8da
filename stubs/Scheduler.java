/*
 * Stand-in of the scheduler and of the sites' resource managers, which are servers that command
 * other machines and are not rebuilt here. It places one job on the one site it is given:
 *   java -cp target/classes stubs/Scheduler.java <site> [drmaa]
 * It listens on SCHED_PORT_LISTEN from etc/runners.conf and prints every message it gets and sends.
 * In drmaa mode it also plays the sites' resource managers: it reports a port, nodes (distinct
 * loopback addresses) and the status of each component, and finishes one when 100:ALL arrives.
 * It exits 0 on JOB_DONE, 1 on JOB_ABORT.
 */
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bralevo.JDL.globusRSL;
import org.bralevo.internals.Globals;
import org.bralevo.internals.Utils;

public class Scheduler {
	static final int TRIES = 3;
	static String site;
	static boolean drmaa;
	static InetAddress runnerHost;
	static int runnerPort, jobNo, tries, cleared;
	static final List<String> cds = new ArrayList<>();
	static final List<Integer> sizes = new ArrayList<>();
	static final globusRSL rsl = new globusRSL();

	public static void main(String[] args) throws Exception {
		site = args[0];
		drmaa = args.length > 1 && args[1].equals("drmaa");
		int port = Integer.parseInt(Utils.readConfigFile("SCHED_PORT_LISTEN", Globals.Module.RUNNERS));
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("Scheduler stand-in listening on " + port);
			while (true)
				try (Socket s = server.accept()) {
					handle(read(s.getInputStream()), s.getInetAddress());
				}
		}
	}

	static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	static void handle(String msg, InetAddress from) throws Exception {
		System.out.println("got  " + msg);
		String[] m = msg.split("#", 3);
		String[] id = m[1].split(":");
		tries = Integer.parseInt(id[2]);
		switch (m[0]) {
		case "JOB_NEW":
			String[] p = m[2].split("!", 3);
			runnerHost = from;
			runnerPort = Integer.parseInt(p[0]);
			jobNo = (int) ProcessHandle.current().pid();
			boolean flexible = Boolean.parseBoolean(p[1]);
			for (String d : rsl.getComponentsDescription(p[2])) {
				String count = rsl.getSingle("count", d);
				int n = count == null ? 1 : Integer.parseInt(count);
				for (int i = 0; i < (flexible ? n : 1); i++) {
					cds.add(d);
					sizes.add(flexible ? 1 : n);
				}
			}
			place();
			break;
		case "JOB_RESTART":
			if (tries >= TRIES) {
				send("JOB_ABORT", 0, "the job failed " + tries + " times");
				System.exit(1);
			}
			place();
			break;
		case "CLEAR_COMPONENT_RESERVATION":
			if (drmaa && ++cleared == cds.size())
				startComponents();
			break;
		case "JOB_DONE":
			System.exit(0);
		case "JOB_ABORT":
			System.exit(1);
		}
	}

	static void place() throws Exception {
		cleared = 0;
		send("JOB_ID", 0, "" + cds.size());
		Thread.sleep(300); // lets the runner make the components before they are placed
		for (int c = 1; c <= cds.size(); c++) {
			send("COMPONENT_PLACED", c, site);
			send("TRANSFER_FILES", c, transfers(cds.get(c - 1)));
			send("COMPONENT_SUBMIT", c, "" + sizes.get(c - 1));
		}
	}

	/** Each stagein file as file://<absolute path>-><scheme>://<site host><directory>/<name>. */
	static String transfers(String d) {
		List<String> files = rsl.getMulti("stagein", d);
		if (files == null)
			return "DONT_TRANSFER";
		String to = (drmaa ? "sftp://" : "gsiftp://") + site.split(":")[0] + (drmaa ? "" : ":2811")
				+ rsl.getSingle("directory", d) + "/";
		List<String> urls = new ArrayList<>();
		for (String f : files)
			urls.add("file://" + new File(f).getAbsolutePath() + "->" + to + new File(f).getName());
		return String.join("!", urls);
	}

	/** Plays each site's resource manager once every reservation is cleared. */
	static void startComponents() throws Exception {
		int node = 1;
		for (int c = 1; c <= cds.size(); c++) {
			ServerSocket lrms = new ServerSocket(0, 5, InetAddress.getByName(site));
			List<String> nodes = new ArrayList<>();
			for (int i = 0; i < sizes.get(c - 1); i++)
				nodes.add("127.0.0." + node++);
			final int component = c;
			new Thread(() -> {
				try (Socket s = lrms.accept()) {
					if (read(s.getInputStream()).contains("100:ALL"))
						send("APPLICATION_CALLBACK", component, "STATUS%FINISHED");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			send("APPLICATION_CALLBACK", c, "PORT%" + lrms.getLocalPort());
			send("APPLICATION_CALLBACK", c, "NODES%" + String.join(" ", nodes));
			send("APPLICATION_CALLBACK", c, "STATUS%ALIVE");
			Thread.sleep(300); // one component's nodes at a time
		}
	}

	static synchronized void send(String cmd, int component, String payload) throws Exception {
		String msg = cmd + "#" + jobNo + ":" + component + ":" + tries + "#" + payload;
		System.out.println("sent " + msg);
		try (Socket s = new Socket(runnerHost, runnerPort)) {
			OutputStream out = s.getOutputStream();
			out.write(msg.getBytes(StandardCharsets.UTF_8));
		}
	}
}
