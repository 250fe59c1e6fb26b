/*
 * Drives the agent's controller consoles end to end. One AgentRun is started in up(), shared by
 * every test and stopped in down(). Each test opens its own Console and checks replies and pushed
 * notes by byte offset through the static req, put, get and status helpers. The sn, pw and pass
 * builders each add fields on top of the one before, so a test sets the serial, the password or a
 * pass-through command in one call. The lock test releases what it takes, and the failure test
 * restores the controller file, so later tests still see both controllers free.
 */
package newagent;

import static newagent.AgentRun.Console.get;
import static newagent.AgentRun.Console.put;
import static newagent.AgentRun.Console.req;
import static newagent.AgentRun.Console.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import newagent.AgentRun.Console;

/** Controllers through the NRC stand-in: jobs 3, 4, 5, 6, 7, 10 (SCSI) and 11. */
public class ControllerTest {
	/**
	 * Shared by all tests in the class, so state one test leaves behind, such as a held serial or
	 * an edited controller file, is seen by the next.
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

	static byte[] sn(int op, int serial, int bodyLen) {
		// The serial is the first body field at offset 40, so bodyLen counts it: sn(0x37, 1002, 4)
		// is a request whose 4-byte body holds only 1002.
		return put(req(op, bodyLen), 40, serial, 4);
	}

	static byte[] pw(int op, int serial, String pw) {
		// The body is the serial, four bytes left zero, the password length at 48 and the password
		// from 52, hence 12 + length; "secret2" gives a 19-byte body.
		byte[] m = put(sn(op, serial, 12 + pw.length()), 48, pw.length(), 4);
		System.arraycopy(pw.getBytes(), 0, m, 52, pw.length());
		return m;
	}

	/** A pass-through of a controller command, which starts at 48. */
	static byte[] pass(int op, int serial, byte[] cmd, int outSize) {
		// The body is the serial, four zero bytes and the command, hence 8 + cmd.length. The
		// outSize at offset 16 is the reply size asked for.
		byte[] m = put(sn(op, serial, 8 + cmd.length), 16, outSize, 4);
		System.arraycopy(cmd, 0, m, 48, cmd.length);
		return m;
	}

	static void waitCount(Console c, int count) throws Exception {
		// Polls op 0x0a up to 100 times, 200 ms apart (about 20 seconds), until the count at 48
		// matches. The assert reads once more, so a timeout fails showing the last count.
		for (int i = 0; i < 100 && get(c.call(req(0x0a, 0)), 48, 4) != count; i++)
			Thread.sleep(200);
		assertEquals(count, get(c.call(req(0x0a, 0)), 48, 4));
	}

	@Test
	public void listAndCount() throws Exception {
		Console c = run.console(4);
		// Op 0x05 lists the controllers 64 bytes apart: 1001 at 44 and 1002 at 108.
		byte[] r = c.call(req(0x05, 0));
		assertEquals(1001, get(r, 44, 4));
		assertEquals(1002, get(r, 108, 4));
		waitCount(c, 2);
	}

	@Test
	public void lockUnlockForceAnywayAndAuthenticate() throws Exception {
		// Console a connects from the IPv6 loopback ::1 and b with no address given, so the agent
		// sees two separate clients.
		Console a = run.console(4, "::1"), b = run.console(4);
		// Op 0x36 answers 0x0159 for a wrong password and 0x015d for an unknown serial, then
		// 0x015e once both are right.
		assertEquals(0x0159, status(a.call(pw(0x36, 1002, "bad"))));
		assertEquals(0x015d, status(a.call(pw(0x36, 999, "secret2"))));
		assertEquals(0x015e, status(a.call(pw(0x36, 1002, "secret2"))));
		// With a holding 1002, b is refused with 0x0158; the reply carries 16 at 44 and a 1 at
		// byte 63.
		byte[] r = b.call(pw(0x36, 1002, "secret2"));
		assertEquals(0x0158, status(r));
		assertEquals(16, get(r, 44, 2));
		assertEquals(1, r[63]);
		// Op 0x37 from b, which did not get 1002, returns 0x0169.
		assertEquals(0x0169, status(b.call(sn(0x37, 1002, 4))));
		// Op 0x4b checks the password as 0x36 does; on success a is told by note 59, which carries
		// the serial at 40.
		assertEquals(0x0159, status(b.call(pw(0x4b, 1002, "bad"))));
		assertEquals(0x015e, status(b.call(pw(0x4b, 1002, "secret2"))));
		assertEquals(1002, get(a.note(59), 40, 4));
		// Op 0x3a from a works the same way in return, and b gets note 59.
		assertEquals(0x0159, status(a.call(pw(0x3a, 1002, "bad"))));
		assertEquals(0x015e, status(a.call(pw(0x3a, 1002, "secret2"))));
		assertEquals(1002, get(b.note(59), 40, 4));
		assertEquals(0x0159, status(b.call(pw(0x48, 1002, "bad"))));
		assertEquals(0x015e, status(b.call(pw(0x48, 1002, "secret2"))));
		// After b's op 0x48, a's op 0x37 succeeds once; repeating it returns 0x0168.
		assertEquals(0x015e, status(a.call(sn(0x37, 1002, 4))));
		assertEquals(0x0168, status(a.call(sn(0x37, 1002, 4))));
		a.call(pw(0x36, 1001, "secret1"));
		a.call(pw(0x36, 1002, "secret2"));
		// Closing a's socket while it holds both serials must free them. b retries 0x36 on 1001 up
		// to 50 times, 100 ms apart, until the agent has acted on the closed connection.
		a.so.close();
		int st = 0;
		for (int i = 0; i < 50 && (st = status(b.call(pw(0x36, 1001, "secret1")))) != 0x015e; i++)
			Thread.sleep(100);
		assertEquals(0x015e, st);
		assertEquals(0x015e, status(b.call(pw(0x36, 1002, "secret2"))));
		// b releases both serials so later tests find them free.
		b.call(sn(0x37, 1001, 4));
		b.call(sn(0x37, 1002, 4));
	}

	@Test
	public void passThroughAndChangesAnnounced() throws Exception {
		Console a = run.console(4);
		// Op 0x08 is sent for both serials first, so this console gets the note 114 that each
		// command below produces.
		a.call(sn(0x08, 1002, 4));
		a.call(sn(0x08, 1001, 4));
		byte[] cmd = {0, 0, 18, 0, 1, 2, 3, 4};
		// Without op 0x48 first, pass-through op 0x03 is refused with 0x0168.
		assertEquals(0x0168, status(a.call(pass(0x03, 1002, cmd, 12))));
		assertEquals(0x015e, status(a.call(pw(0x48, 1002, "secret2"))));
		byte[] r = a.call(pass(0x03, 1002, cmd, 12));
		assertEquals(0x015e, status(r));
		assertEquals(0, get(r, 44, 2));
		// Note 114 carries the serial at 40 and cmd[2], here 18, at 56.
		byte[] n = a.note(114);
		assertEquals(1002, get(n, 40, 4));
		assertEquals(18, get(n, 56, 2));
		assertEquals(0x015e, status(a.call(pass(0x04, 1001, new byte[] {0, 0, 0x30, 0}, 12))));
		n = a.note(114);
		assertEquals(1001, get(n, 40, 4));
		// Through op 0x04 the command byte cmd[2], 0x30, appears at 46 instead.
		assertEquals(0x30, get(n, 46, 2));
		// This 20-byte command has 8 at cmd[2] and 0x14 at cmd[4]; the note puts 0x14 at byte 46
		// and 8 at 56.
		assertEquals(0x015e, status(a.call(pass(0x03, 1002, new byte[] {0, 0, 8, 0, 0x14, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 12))));
		n = a.note(114);
		assertEquals(0x14, n[46]);
		assertEquals(8, get(n, 56, 2));
		Console g = run.console(4);
		// The "guest" password passes op 0x36, but a pass-through from that session gets 0x015a,
		// while op 0x37 still succeeds.
		assertEquals(0x015e, status(g.call(pw(0x36, 1001, "guest"))));
		assertEquals(0x015a, status(g.call(pass(0x03, 1001, cmd, 12))));
		assertEquals(0x015e, status(g.call(sn(0x37, 1001, 4))));
	}

	@Test
	public void eventsPushedReadAcknowledgedAndCleared() throws Exception {
		Console a = run.console(3);
		byte[] r = a.call(sn(0x08, 1001, 4));
		// The index at 44 of op 0x08's reply comes before this test's own event, so the pushed
		// index must be greater.
		long cur = get(r, 44, 4);
		a.call(pass(0x04, 1001, new byte[] {0, 0, 0x31, 0}, 12));
		byte[] n = a.note(52);
		assertEquals(1001, get(n, 40, 4));
		int idx = get(n, 44, 4);
		assertTrue(idx > cur);
		// Op 0x09 takes the event index at 44 and a reply size of 8 + 152 = 160 at 16. The reply
		// echoes the index at 48 and the command byte 0x31 at 80.
		r = a.call(put(put(sn(0x09, 1001, 8), 44, idx, 4), 16, 8 + 152, 4));
		assertEquals(idx, get(r, 48, 4));
		assertEquals(0x31, get(r, 48 + 24 + 8, 4));
		assertEquals(idx, get(a.call(sn(0x47, 1001, 4)), 44, 4));
		// Op 0x3e rejects an index past idx with 0x0165 and accepts idx itself.
		assertEquals(0x0165, status(a.call(put(sn(0x3e, 1001, 8), 44, idx + 1, 4))));
		assertEquals(0x015e, status(a.call(put(sn(0x3e, 1001, 8), 44, idx, 4))));
		// Op 0x49 returns 0x015a until op 0x48 has passed, then checks the index like 0x3e.
		assertEquals(0x015a, status(a.call(put(sn(0x49, 1001, 8), 44, idx, 4))));
		a.call(pw(0x48, 1001, "secret1"));
		assertEquals(0x0165, status(a.call(put(sn(0x49, 1001, 8), 44, idx + 1, 4))));
		assertEquals(0x015e, status(a.call(put(sn(0x49, 1001, 8), 44, idx, 4))));
		r = a.call(sn(0x47, 1001, 4));
		// After the 0x49, op 0x47 reports idx + 1 at 52 and idx at 56.
		assertEquals(idx + 1, get(r, 52, 4));
		assertEquals(idx, get(r, 56, 4));
		// Ops 0x3f and 0x40 answer 24 and 8 in the four bytes at offset 20.
		assertEquals(24, get(a.call(req(0x3f, 0)), 20, 4));
		assertEquals(8, get(a.call(req(0x40, 0)), 20, 4));
		assertEquals(0x015e, status(a.call(sn(0x0b, 1001, 4))));
	}

	@Test
	public void agentDataSyncPrimaryAndHistoricLog() throws Exception {
		Console a = run.console(4);
		byte[] r = a.call(sn(0x07d7, 1001, 4));
		assertEquals(0x015e, status(r));
		assertEquals(1001, get(r, 40, 4));
		// Op 0x07d7 succeeds for 1001 with the serial echoed at 40, but gives 0x015c for 1002.
		assertEquals(0x015c, status(a.call(sn(0x07d7, 1002, 4))));
		// This op 0x09 puts the serial at 32 with byte 39 set to 1, rather than the body serial at
		// 40; the reply still names 1001 at 40.
		byte[] h = sn(0x09, 0, 8);
		h[39] = 1;
		put(h, 32, 1001, 4);
		assertEquals(1001, get(a.call(h), 40, 4));
		r = a.call(sn(0x4e, 1001, 4));
		assertEquals(0x015e, status(r));
		// Op 0x4e answers with 8 in the two bytes at offset 4.
		assertEquals(8, get(r, 4, 2));
	}

	@Test
	public void scsiDeviceListAndInquiry() throws Exception {
		Console a = run.console(4);
		// Op 0x81 gives 4 at 40. Op 0x82 with byte 41 set to 1 returns 0x0C at 40 and serial 1002
		// at 76; with byte 42 set to 5 it gets 0x0165.
		assertEquals(4, get(a.call(req(0x81, 0)), 40, 2));
		byte[] r = a.call(put(req(0x82, 4), 41, 1, 1));
		assertEquals(0x0C, r[40]);
		assertEquals(1002, get(r, 40 + 36, 4));
		assertEquals(0x0165, status(a.call(put(req(0x82, 4), 42, 5, 1))));
	}

	@Test
	public void scanPauseAndResume() throws Exception {
		Console a = run.console(4);
		assertEquals(0x015e, status(a.call(req(0x4d, 0))));
		waitCount(a, 2);
		// Op 0x86 with 60 at offset 40 drops the count to 0 at once, and op 0x87 brings both
		// controllers back.
		assertEquals(0x015e, status(a.call(put(req(0x86, 4), 40, 60, 2))));
		assertEquals(0, get(a.call(req(0x0a, 0)), 48, 4));
		assertEquals(0x015e, status(a.call(req(0x87, 0))));
		waitCount(a, 2);
	}

	@Test
	public void failedControllerIsClosedAndComesBack() throws Exception {
		Console a = run.console(4);
		a.call(sn(0x08, 1002, 4));
		File f = new File(run.dir, "controllers.txt");
		// The file's bytes are kept so the second write restores both controllers for the other
		// tests that share run.
		byte[] all = Files.readAllBytes(f.toPath());
		// Leaving only the 1001 line makes the agent send note 0x016a for 1002 and drop the count
		// to 1.
		Files.write(f.toPath(), "1001 ctlA RS-A secret1 1 1\n".getBytes());
		assertEquals(1002, get(a.note(0x016a), 40, 4));
		waitCount(a, 1);
		Files.write(f.toPath(), all);
		// After the restore, note 0x015e names 1002 and the count returns to 2.
		assertEquals(1002, get(a.note(0x015e), 40, 4));
		waitCount(a, 2);
	}
}
