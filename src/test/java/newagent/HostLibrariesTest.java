/*
 * Reaches host-side libraries through pass-through requests. Bare gets 0x0173 where run succeeds,
 * and both runs are shared by all tests. Snapshot commands are built by snap and sent by call as
 * op 0x04 with serial 0. call asserts 0x015e and returns the reply from offset 40, so tests read
 * the snapshot result's own offsets. Volumes come from volumes.txt in run.dir, and the suspend
 * state behind lock and unlock lasts across tests.
 */
package newagent;

import static newagent.AgentRun.Console.get;
import static newagent.AgentRun.Console.put;
import static newagent.AgentRun.Console.req;
import static newagent.AgentRun.Console.status;
import static newagent.ControllerTest.pass;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import newagent.AgentRun.Console;
import tool.Tool;

/** The snapshot agent through CommFunc and the DB plug-in (job 12), VDS through VdsRaid (job 13). */
public class HostLibrariesTest {
	static AgentRun run, bare;
	/**
	 * The volume id that command 2 reports first, and that lock and unlock name.
	 */
	static final long VOL1 = 0x0000000100000001L;

	@BeforeClass
	public static void up() throws Exception {
		run = new AgentRun(true);
		bare = new AgentRun(false);
	}

	@AfterClass
	public static void down() throws Exception {
		run.stop();
		bare.stop();
	}

	static byte[] snap(int op, int len) {
		// The first four bytes hold 0xFDFA0000 and the command sits at 6. The rest stays zero for
		// the caller to fill.
		return put(put(new byte[len], 0, 0xFDFA0000L, 4), 6, op, 2);
	}

	/** The CommFunc reply to a snapshot command. */
	static byte[] call(Console c, byte[] cmd) throws Exception {
		byte[] r = c.call(pass(0x04, 0, cmd, 1024));
		assertEquals(0x015e, status(r));
		return Tool.getByte(r, 40, r.length - 44);
	}

	@Test
	public void snapshotVolumes() throws Exception {
		byte[] r = call(run.console(4), snap(2, 8));
		assertEquals(0, get(r, 8, 2));
		assertEquals(2, get(r, 12, 2));
		assertEquals(VOL1, Tool.getLong(r, 40, 8));
	}

	@Test
	public void snapshotLockAndUnlockSuspendAndResumeTheDatabase() throws Exception {
		Console c = run.console(4);
		// Lock is command 0x10 with the volume id at 62. A second lock of the same volume gets
		// 0xFFFC with 1 at 10, and the unknown id 0x999 gets 0xFFFF.
		byte[] lock = put(snap(0x10, 70), 62, VOL1, 8);
		byte[] r = call(c, lock);
		assertEquals(0, get(r, 8, 2));
		assertEquals(0, get(r, 10, 2));
		r = call(c, lock);
		assertEquals(0xFFFC, get(r, 8, 2));
		assertEquals(1, get(r, 10, 2));
		assertEquals(0xFFFF, get(call(c, put(snap(0x10, 70), 62, 0x999, 8)), 8, 2));
		// Unlock is command 0x11 with 1 at 60 and the volume at 68. A second unlock gives 0xFFFE,
		// and 1000 at 60 gives 0xFFF4.
		byte[] unlock = put(put(snap(0x11, 76), 60, 1, 4), 68, VOL1, 8);
		r = call(c, unlock);
		assertEquals(0, get(r, 8, 2));
		assertEquals(0, get(r, 10, 2));
		assertEquals(0xFFFE, get(call(c, unlock), 8, 2));
		assertEquals(0xFFF4, get(call(c, put(unlock, 60, 1000, 4)), 8, 2));
	}

	@Test
	public void snapshotRescanAndUnknownCommand() throws Exception {
		Console c = run.console(4);
		// Appending a third volume line and sending command 6 makes command 2 count three volumes.
		FileWriter w = new FileWriter(new File(run.dir, "volumes.txt"), true);
		w.write("3 0 0x0000000100000003\n");
		w.close();
		assertEquals(0, get(call(c, snap(6, 8)), 8, 2));
		assertEquals(3, get(call(c, snap(2, 8)), 12, 2));
		assertEquals(0xFFF4, get(call(c, snap(0x77, 8)), 8, 2));
	}

	@Test
	public void withoutTheLibrariesNotSupported() throws Exception {
		Console c = bare.console(4);
		// Without the libraries, snapshot pass-through, VDS pass-through and op 0x85 each return
		// 0x0173.
		assertEquals(0x0173, status(c.call(pass(0x04, 0, snap(2, 8), 1024))));
		assertEquals(0x0173, status(c.call(pass(0x04, 0, new byte[] {0, 0, (byte) 0x91, 0}, 16))));
		assertEquals(0x0173, status(c.call(req(0x85, 0))));
	}

	@Test
	public void vdsCommandAndEvents() throws Exception {
		Console v = run.console(7);
		assertEquals(0x015e, status(v.call(req(0x85, 0))));
		// Op 0x08 gives the current event index. VDS command 0x91 must then raise note 52 with cur
		// + 1, and op 0x09 on that index returns 0x91 at 74.
		long cur = get(v.call(req(0x08, 4)), 44, 4);
		byte[] r = v.call(pass(0x04, 0, new byte[] {0, 0, (byte) 0x91, 0}, 16));
		assertEquals(0x91, get(r, 42, 2));
		assertEquals(0, get(r, 44, 4));
		assertEquals(cur + 1, get(v.note(52), 44, 4));
		r = v.call(put(put(req(0x09, 8), 44, cur + 1, 4), 16, 8 + 152, 4));
		assertEquals(0x91, get(r, 48 + 24 + 2, 2));
	}
}
