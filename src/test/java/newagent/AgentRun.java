/*
 * Test helper that builds a temporary run folder, with agent/ holding the copied controllers.txt,
 * volumes.txt and an agent.properties of free loopback ports and a 1-second event pull, and
 * DBflushAgent/dbset.jar beside it. It then starts the agent in a separate JVM in that folder and
 * returns once the main port accepts. Console speaks the agent's framing: a header beginning
 * 0xAEFA, the body length at 20 and a CRC32 in the last 4 bytes. Tests log in through console(),
 * use call() for request and reply, and use note() for notifications.
 */
package newagent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.CRC32;

import tool.Tool;

/**
 * Test helper: starts the agent as the README's start command does, in a run folder of its own
 * (agent/ with the stand-ins' files, DBflushAgent/dbset.jar beside it), on free loopback ports.
 */
class AgentRun {
	static final File TARGET = new File("target").getAbsoluteFile();
	File dir;
	Process proc;
	boolean natives;
	/**
	 * Each port comes from freePort, which closes its probe socket before the agent binds that
	 * port.
	 */
	int port, sslPort, mcastPort, udpPort, udpSendPort;

	AgentRun(boolean natives, String... settings) throws Exception {
		this.natives = natives;
		File root = Files.createTempDirectory("agent").toFile();
		dir = new File(root, "agent");
		new File(root, "DBflushAgent").mkdirs();
		dir.mkdirs();
		copy(new File(TARGET, "run/DBflushAgent/dbset.jar"), new File(root, "DBflushAgent/dbset.jar"));
		copy(new File("stubs/controllers.txt"), new File(dir, "controllers.txt"));
		copy(new File("stubs/volumes.txt"), new File(dir, "volumes.txt"));
		Properties p = new Properties();
		p.setProperty("AGENT_DEFAULTPORT", "" + (port = freePort()));
		p.setProperty("AGENT_SSL_DEFAULTPORT", "" + (sslPort = freePort()));
		p.setProperty("AGENT_AUTOLISTENPORT", "" + (mcastPort = freePort()));
		p.setProperty("AGENT_UDP_LISTEN_DEFAULTPORT", "" + (udpPort = freePort()));
		p.setProperty("AGENT_UDP_SEND_DEFAULTPORT", "" + (udpSendPort = freePort()));
		p.setProperty("AGENT_DEFAULTEVTPULLTIME", "1");
		// Extra settings come as key, value pairs and override the defaults written above.
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		FileOutputStream out = new FileOutputStream(new File(dir, "agent.properties"));
		p.store(out, null);
		out.close();
		// With natives, the library path points at target/run/native; otherwise it points at the
		// run folder, where System.loadLibrary then searches.
		proc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + (natives ? new File(TARGET, "run/native") : dir),
				"-cp", TARGET + "/classes:" + TARGET + "/lib/*", "newagent.Agent")
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		// Waits up to 150 tries of 100 ms, about 15 seconds, then throws.
		waitForPort(port);
	}

	static void copy(File from, File to) throws IOException {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static int freePort() throws IOException {
		// Binding port 0 makes the system pick an unused port, which is read and then released.
		ServerSocket s = new ServerSocket(0);
		int rc = s.getLocalPort();
		s.close();
		return rc;
	}

	static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 150; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("agent does not listen on " + port);
	}

	void stop() throws Exception {
		proc.destroy();
		// waitFor keeps the next run from starting before this process has ended.
		proc.waitFor();
	}

	/** A console logged in with the client id (protocol 4.0). */
	Console console(int clientId) throws Exception {
		return console(clientId, "127.0.0.1");
	}

	Console console(int clientId, String host) throws Exception {
		Console c = new Console(new Socket(host, port));
		// Login request 0x32: client id in byte 40 and 4 in byte 42; only 0x015e counts as
		// accepted.
		byte[] m = Console.req(0x32, 4);
		m[40] = (byte) clientId;
		m[42] = 4;
		if (Console.status(c.call(m)) != 0x015e)
			throw new IOException("login refused");
		return c;
	}

	/** One console connection: requests with a CRC, replies matched by request id. */
	static class Console {
		/**
		 * One static counter for every console, so request ids stay distinct across all
		 * connections in the test JVM.
		 */
		static int reqid = 0;
		Socket so;
		DataInputStream in;
		OutputStream out;
		ArrayList notes = new ArrayList();

		Console(Socket so) throws IOException {
			this.so = so;
			so.setSoTimeout(30000);
			in = new DataInputStream(so.getInputStream());
			out = so.getOutputStream();
		}

		static byte[] req(int op, int bodyLen) {
			// 44 + bodyLen bytes: 40 of header, then the body, then 4 left for the CRC; the header
			// holds 0xAEFA at 0, 40 at 2, the opcode at 4, the id at 12 and bodyLen at 20.
			// req(0x3c, 0) is 44 bytes long.
			byte[] m = new byte[44 + bodyLen];
			Tool.setValue(m, 0xAEFA, 0, 2);
			Tool.setValue(m, 40, 2, 2);
			Tool.setValue(m, op, 4, 2);
			Tool.setValue(m, ++reqid, 12, 4);
			Tool.setValue(m, bodyLen, 20, 4);
			return m;
		}

		static int status(byte[] reply) {
			return Tool.getInt(reply, 16, 2);
		}

		static int get(byte[] b, int off, int len) {
			return Tool.getInt(b, off, len);
		}

		static byte[] put(byte[] b, int off, long value, int len) {
			Tool.setValue(b, value, off, len);
			return b;
		}

		void send(byte[] m) throws IOException {
			CRC32 crc = new CRC32();
			// CRC32 over every byte but the last four, stored low byte first, matching what
			// Message.checkHeaderCRC checks.
			crc.update(m, 0, m.length - 4);
			Tool.setValue(m, crc.getValue(), m.length - 4, 4);
			out.write(m);
			out.flush();
		}

		byte[] call(byte[] m) throws IOException {
			send(m);
			int id = get(m, 12, 4);
			while (true) {
				byte[] r = read();
				// A reply carries the request's id and 1 in byte 8; anything else is queued in
				// notes for note().
				if (get(r, 12, 4) == id && r[8] == 1)
					return r;
				notes.add(r);
			}
		}

		byte[] read() throws IOException {
			byte[] h = new byte[40];
			in.readFully(h, 0, 2);
			// Slides a two-byte window until it reads 0xAEFA, which arrives on the wire as FA AE
			// because fields are little-endian.
			while (get(h, 0, 2) != 0xAEFA) {
				h[0] = h[1];
				h[1] = in.readByte();
			}
			in.readFully(h, 2, 38);
			// Total length is 44 plus the body length from header bytes 20 to 23.
			byte[] r = new byte[44 + get(h, 20, 4)];
			System.arraycopy(h, 0, r, 0, 40);
			in.readFully(r, 40, r.length - 40);
			return r;
		}

		/** The next notification with the opcode, read within the socket's time-out. */
		byte[] note(int op) throws IOException {
			// Notifications queued by call() are checked first; unmatched fresh ones are dropped,
			// and the 30-second socket time-out ends the wait with an exception.
			for (int i = 0; i < notes.size(); i++)
				if (get((byte[]) notes.get(i), 4, 2) == op)
					return (byte[]) notes.remove(i);
			while (true) {
				byte[] r = read();
				if (get(r, 4, 2) == op)
					return r;
			}
		}
	}
}
