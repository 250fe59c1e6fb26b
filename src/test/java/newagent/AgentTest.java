/*
 * Exercises the agent end to end over its TCP protocol, mostly against one agent with native
 * libraries started once for the class. The stop, reset and SSL tests start their own agents. Each
 * test logs in, sends framed requests and checks the status word in the reply, 0x015e for accepted
 * requests. Request bodies are filled at fixed offsets, little-endian. Tests on the shared agent
 * see state left by the others: saved settings, its password and files written to dat/.
 */
package newagent;

import static newagent.AgentRun.Console.get;
import static newagent.AgentRun.Console.put;
import static newagent.AgentRun.Console.req;
import static newagent.AgentRun.Console.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import newagent.AgentRun.Console;
import tool.Tool;

/** Start, stop and reset, the session, agent files, settings, host and EonPath (jobs 1, 2, 8, 9, 10, 15). */
public class AgentTest {
	/**
	 * Shared by every test in the class; after settingsNeedAgentPasswordAndAreSaved, its agent
	 * password is newpw.
	 */
	static AgentRun run;

	@BeforeClass
	public static void up() throws Exception {
		run = new AgentRun(true);
	}

	@AfterClass
	public static void down() throws Exception {
		run.stop();
	}

	static byte[] text(int op, int at, String s, int bodyLen) {
		byte[] m = req(op, bodyLen);
		// Copies s.length() bytes, which equals the encoded length only for single-byte text, as
		// in every caller here.
		System.arraycopy(s.getBytes(), 0, m, at, s.length());
		return m;
	}

	static byte[] agentPassword(String pw) {
		// Agent password request 0x68: the length byte at 40 and the password from 41.
		byte[] m = text(0x68, 41, pw, 1 + pw.length());
		m[40] = (byte) pw.length();
		return m;
	}

	@Test
	public void sessionLoginQueryLogoutAndEonPath() throws Exception {
		Console c = run.console(4);
		byte[] r = c.call(req(0x3c, 0));
		assertEquals(0x015e, status(r));
		assertEquals(1, r[40]);
		assertEquals(0x015e, status(c.call(req(0xbb8, 0))));
		byte[] m = req(0x3c, 0);
		// send() into a byte buffer only fills in m's CRC; m then goes out as 20 bytes, a 300 ms
		// pause and the rest, to check that the agent rebuilds a message that arrives in pieces.
		OutputStream out = c.out;
		c.out = new ByteArrayOutputStream();
		c.send(m);
		out.write(m, 0, 20);
		out.flush();
		Thread.sleep(300);
		out.write(m, 20, m.length - 20);
		assertEquals(0x015e, status(c.read()));
		c.out = out;
		assertEquals(0x015e, status(c.call(req(0x33, 0))));
	}

	@Test
	public void sessionRefusesBadRequests() throws Exception {
		Console c = new Console(new Socket("127.0.0.1", run.port));
		// A request sent before any login gets 0x0161.
		assertEquals(0x0161, status(c.call(req(0x05, 0))));
		byte[] m = req(0x32, 4);
		m[42] = 4;
		// A login with byte 43 set to 1 gets 0x015b instead of being accepted.
		m[43] = 1;
		assertEquals(0x015b, status(c.call(m)));
		m = req(0x32, 4);
		m[42] = 4;
		// Written raw, without send(), so the trailing 4 bytes stay zero; the CRC check fails with
		// 0x0165, the code Message.checkHeaderCRC returns on a mismatch.
		c.out.write(m);
		assertEquals(0x0165, status(c.read()));
		c = run.console(4);
		// Once logged in, the unknown opcode 0x7777 gets 0x015c.
		assertEquals(0x015c, status(c.call(req(0x7777, 0))));
	}

	@Test
	public void agentFilesReadAndWriteInDat() throws Exception {
		Console c = run.console(4);
		// File write 0x39: name at 40, data length at 56, data at 64. It is refused with 0x015a
		// until the 0x4b password call for controller 1001 succeeds.
		byte[] w = text(0x39, 40, "a.txt", 24 + 5);
		put(w, 56, 5, 4);
		System.arraycopy("hello".getBytes(), 0, w, 64, 5);
		assertEquals(0x015a, status(c.call(w)));
		assertEquals(0x015e, status(c.call(ControllerTest.pw(0x4b, 1001, "secret1"))));
		assertEquals(0x015e, status(c.call(w)));
		// File read 0x38 asks for up to 100 bytes; the reply gives the length at 40 and the data
		// from 52.
		byte[] rd = text(0x38, 40, "a.txt", 20);
		put(rd, 56, 100, 4);
		byte[] r = c.call(rd);
		assertEquals(5, get(r, 40, 4));
		assertEquals("hello", new String(r, 52, 5));
		// 0x12e write: name length 7 at 40, data length at 48, name from 58 and data at 65 (58 +
		// 7); the body is 18 + 7 + 3 = 28 bytes.
		byte[] we = text(0x12e, 58, "ext.bin", 18 + 7 + 3);
		put(we, 40, 7, 2);
		put(we, 48, 3, 4);
		System.arraycopy("xyz".getBytes(), 0, we, 65, 3);
		assertEquals(0x015e, status(c.call(we)));
		byte[] re = text(0x12d, 52, "ext.bin", 12 + 7);
		put(re, 40, 7, 2);
		put(re, 48, 10, 4);
		assertEquals("xyz", new String(c.call(re), 52, 3));
		// Writing again with length 1 and byte 52 set leaves dat/ext.bin one byte long.
		put(we, 48, 1, 4);
		we[52] = 1;
		assertEquals(0x015e, status(c.call(we)));
		assertEquals(1, new File(run.dir, "dat/ext.bin").length());
		// A name that climbs out with ../ is refused with 0x0166, the same code as a read of an
		// absent file.
		w = text(0x39, 40, "../out.txt", 24 + 1);
		put(w, 56, 1, 4);
		assertEquals(0x0166, status(c.call(w)));
		rd = text(0x38, 40, "none.txt", 20);
		assertEquals(0x0166, status(c.call(rd)));
	}

	@Test
	public void settingsNeedAgentPasswordAndAreSaved() throws Exception {
		Console c = run.console(4);
		// Setting a new password before the agent password is given gets 0x0172.
		assertEquals(0x0172, status(c.call(text(0x69, 41, "x", 2))));
		assertEquals(0x0159, status(c.call(agentPassword("wrong"))));
		assertEquals(0x015e, status(c.call(agentPassword("admin"))));
		byte[] pull = put(req(0x65, 8), 44, 7, 2);
		assertEquals(0x015e, status(c.call(pull)));
		// Settings save 0x67: port at 42, 4 at 44, the multicast address at 48, port at 64, 9 at
		// 66; 0x66 reads them back at the same offsets.
		byte[] save = req(0x67, 28);
		put(save, 42, 40001, 2);
		put(save, 44, 4, 2);
		System.arraycopy(InetAddress.getByName("225.1.1.9").getAddress(), 0, save, 48, 4);
		put(save, 64, 40002, 2);
		put(save, 66, 9, 2);
		assertEquals(0x015e, status(c.call(save)));
		byte[] r = c.call(req(0x66, 0));
		assertEquals(40001, get(r, 42, 2));
		assertEquals("225.1.1.9", InetAddress.getByAddress(Tool.getByte(r, 48, 4)).getHostAddress());
		assertEquals(40002, get(r, 64, 2));
		assertEquals(9, get(r, 66, 2));
		// After the 44 bytes of header and CRC and the 28 fixed bytes, the reply holds 8-byte
		// entries; two are expected.
		assertEquals(2, (r.length - 44 - 28) / 8);
		byte[] setpw = text(0x69, 41, "newpw", 6);
		setpw[40] = 5;
		assertEquals(0x015e, status(c.call(setpw)));
		Properties p = new Properties();
		p.load(new FileInputStream(new File(run.dir, "agent.properties")));
		// The new password and port are found in the agent.properties written to disk, not only in
		// memory.
		assertEquals("newpw", p.getProperty("AGENT_PASSWD"));
		assertEquals("40001", p.getProperty("AGENT_DEFAULTPORT"));
		assertEquals(0x015e, status(run.console(4).call(agentPassword("newpw"))));
		assertEquals(0x015e, status(c.call(put(req(0x62, 4), 40, 0, 1))));
	}

	@Test
	public void proxyKeyAuthentication() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(new File(AgentRun.TARGET, "classes/newagent/ift.ks")), "KEYSTORE_PASSWORD".toCharArray());
		RSAPublicKey key = (RSAPublicKey) ks.getCertificate("ift").getPublicKey();
		BigInteger ip = BigInteger.valueOf(Tool.getLong(new byte[] {127, 0, 0, 1}, 0, 4));
		Console c = run.console(8);
		byte[] cmd = ControllerTest.pass(0x03, 1002, new byte[] {0, 0, 18, 0}, 12);
		// Before key authentication, client 8's command through 0x03 is refused with 0x0168.
		assertEquals(0x0168, status(c.call(cmd)));
		// BigInteger gives big-endian bytes; they are reversed to send the number low byte first.
		byte[] good = Tool.reverse(ip.modPow(key.getPublicExponent(), key.getModulus()).toByteArray());
		for (int i = 0; i < 2; i++) {
			byte[] k = i == 0 ? good : Tool.reverse(BigInteger.TEN.toByteArray());
			// Key request 0x75: key length at 40 and key bytes from 44.
			byte[] m = req(0x75, 4 + k.length);
			m[40] = (byte) k.length;
			System.arraycopy(k, 0, m, 44, k.length);
			assertEquals(i == 0 ? 0x015e : 0x0159, status(c.call(m)));
			// The wrong key (10) gets 0x0159 and the command is refused again, so a failed attempt
			// cancels the earlier success.
			assertEquals(i == 0 ? 0x015e : 0x0168, status(c.call(cmd)));
		}
	}

	@Test
	public void hostNameAndDirectoryView() throws Exception {
		Console c = run.console(4);
		byte[] r = c.call(req(0x83, 0));
		// Host name reply: length at 40, name from 42.
		assertEquals(InetAddress.getLocalHost().getHostName(), new String(r, 42, get(r, 40, 2)));
		String dir = run.dir.getPath();
		// A non-ASCII file name checks that listed names come back as UTF-8.
		new File(dir, "caf\u00e9.txt").createNewFile();
		// Directory request 0x76: path length at 40, 2 in byte 42, path from 44; the reply has the
		// count at 40, then entries of a 2-byte length and the name.
		byte[] m = text(0x76, 44, dir, 4 + dir.length());
		put(m, 40, dir.length(), 2);
		m[42] = 2;
		r = c.call(m);
		String names = "/";
		for (int i = 0, at = 44; i < get(r, 40, 4); i++, at += 2 + get(r, at, 2))
			names += new String(r, at + 2, get(r, at, 2), "UTF-8") + "/";
		assertTrue(names.contains("/controllers.txt/") && names.contains("caf\u00e9.txt/"));
		m = text(0x76, 44, dir + "/none", 4 + dir.length() + 5);
		put(m, 40, dir.length() + 5, 2);
		// A directory that does not exist gets 0x0165.
		assertEquals(0x0165, status(c.call(m)));
	}

	@Test
	public void stopAfterAgentAuthentication() throws Exception {
		AgentRun a = new AgentRun(false);
		Console c = a.console(4);
		// Request 0x61 with 1 at 40 needs the agent password (0x0172 before it); once accepted,
		// the process must exit within 20 seconds.
		byte[] stop = put(req(0x61, 4), 40, 1, 2);
		assertEquals(0x0172, status(c.call(stop)));
		c.call(agentPassword("admin"));
		assertEquals(0x015e, status(c.call(stop)));
		assertTrue(a.proc.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void resetListensOnTheSavedPortAndDiscoveryAddress() throws Exception {
		AgentRun a = new AgentRun(true);
		Console c = a.console(4);
		c.call(agentPassword("admin"));
		int port = AgentRun.freePort();
		int mcast = AgentRun.freePort();
		// 0x63 saves a new TCP port and 0x64 a discovery address and port; 0x61 with 2 then resets
		// the agent, which first sends notification 113.
		assertEquals(0x015e, status(c.call(put(req(0x63, 4), 40, port, 2))));
		byte[] disc = req(0x64, 24);
		put(disc, 40, 4, 2);
		System.arraycopy(InetAddress.getByName("225.1.1.7").getAddress(), 0, disc, 44, 4);
		put(disc, 60, mcast, 2);
		assertEquals(0x015e, status(c.call(disc)));
		assertEquals(0x015e, status(c.call(put(req(0x61, 4), 40, 2, 2))));
		assertEquals(113, get(c.read(), 4, 2));
		AgentRun.waitForPort(port);
		a.port = port;
		assertEquals(0x015e, status(a.console(4).call(req(0x0a, 0))));
		// After the reset, a probe to the saved group and port must list serial numbers 1001 and
		// 1002.
		assertArrayEquals(new int[] {1001, 1002}, DiscoveryTest.probe("225.1.1.7", mcast, a.port));
		a.stop();
	}

	@Test
	public void sslListener() throws Exception {
		AgentRun a = new AgentRun(false, "AGENT_SSLENABLE", "true");
		// Accepts any certificate, so the agent's keystore certificate needs no trust setup in the
		// test.
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String s) {
			}

			public void checkServerTrusted(X509Certificate[] c, String s) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] {trustAll}, null);
		AgentRun.waitForPort(a.sslPort);
		Console c = new Console(ctx.getSocketFactory().createSocket("127.0.0.1", a.sslPort));
		byte[] m = req(0x32, 4);
		m[42] = 4;
		byte[] r = c.call(m);
		assertEquals(0x015e, status(r));
		// Over TLS the login reply carries the client id 4 in byte 40.
		assertEquals(4, r[40]);
		a.stop();
	}
}
