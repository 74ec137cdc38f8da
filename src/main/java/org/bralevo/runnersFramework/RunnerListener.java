package org.bralevo.runnersFramework;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;

public class RunnerListener implements Runnable {

	private AbstractRunner runner = null;

	private boolean done = false;

	private Selector sel;

	public RunnerListener(AbstractRunner runner) {
		registerRunner(runner);
	}

	public void registerRunner(AbstractRunner runner) {
		this.runner = runner;
	}

	public synchronized void done() {
		 System.err.println("***** RunnerListener is done");
		done = true;
		sel.wakeup();
	}

	public synchronized boolean getDone() {
		return done;
	}

	@Override
	public void run() {
		if (runner == null) {
			KLogger.error("RunnerListener - The runner has not been registered");
			System.exit(-1);

		}
		/*
		 * Charset used to convert the bytes received from the network into
		 * a string
		 */
		final Charset cs = Charset
				.forName(System.getProperty("file.encoding"));
		ByteBuffer buf = ByteBuffer.allocate(20000); // large enough

		ServerSocketChannel server = null;
		SocketChannel sockChannel = null;
		try {
			server = ServerSocketChannel.open();
			sel = Selector.open();
			// put the server socket into non-blocking mode
			server.configureBlocking(false);
			// associate a listening server channel to a local address
			server.socket().bind(new InetSocketAddress(0));
			runner.job.setLocalPort(server.socket().getLocalPort());
			// Now that we are listening on the server socket, we should also
			// start the job
			runner.start();

			// associate an incoming connection listener to the server socket
			// (register in the selector)
			server.register(sel, SelectionKey.OP_ACCEPT);

			while (!getDone()) {
				// Selects a set of keys whose corresponding channels are ready
				// for I/O operations
				sel.select();
				// token representing the registration of a SelectableChannel
				// with a Selector
				Iterator<SelectionKey> it = sel.selectedKeys().iterator();

				while (it.hasNext()) {
					SelectionKey skey = it.next();
					it.remove();

					// if the selector detects an incoming connection,
					// accepts it and registers the channel with the selector
					// for read
					if (skey.isAcceptable()) {
						sockChannel = server.accept();
						sockChannel.configureBlocking(false);
						sockChannel.register(sel, SelectionKey.OP_READ);
					}
					if (skey.isReadable()) {
						// gets the channel associated with the key
						sockChannel = (SocketChannel) skey.channel();
						buf.clear();
						// if it is readable, gets the buffer
						if (sockChannel.read(buf) < 0) {
							sockChannel.close();
							continue;
						}
						// puts it in a read mode
						buf.flip();
						String bufIn = cs.decode(buf).toString();
						KLogger.debug("Received: " + bufIn);
						//Action to do when we receive a valid message
						runner.callback(bufIn);
					} // end if-reading
				}
			}
		} catch (KRuntimeException e) {
			if(KLogger.isVerbose())
				e.printStackTrace();
		} catch (IOException e) {
			KLogger.error("Runner - IO error has occurred  ");
			throw new KRuntimeException(e);
		} finally {
			try {
				server.close();
				for (SelectionKey key : sel.keys())
					key.channel().close();
				sel.close();
			} catch (Exception e) {

			}
		}
	}

}
