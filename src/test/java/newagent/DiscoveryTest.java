/*
 * Checks that the agent answers a 4-byte probe sent either to the multicast group or to its UDP
 * port. Both answers must carry the agent's port and the serials 1001 and 1002, and the two tests
 * read them with one shared parser.
 */
package newagent;

import static newagent.AgentRun.Console.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

import org.junit.Test;

/** Discovery probes on loopback (job 14). */
public class DiscoveryTest {

	static int[] probe(String group, int port, int agentPort) throws Exception {
		MulticastSocket s = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0));
		// A time-to-live of 0 on the loopback interface keeps the probe on this host.
		s.setTimeToLive(0);
		s.setInterface(InetAddress.getByName("127.0.0.1"));
		s.send(new DatagramPacket(new byte[4], 4, InetAddress.getByName(group), port));
		return answer(s, agentPort);
	}

	/** The controllers' serial numbers in the answer. */
	static int[] answer(DatagramSocket s, int agentPort) throws Exception {
		byte[] b = new byte[256];
		s.setSoTimeout(10000);
		// The reply holds the agent port at 0, the count at 4, then one 4-byte serial per
		// controller from 8. The 10-second timeout makes a missing reply fail the test.
		s.receive(new DatagramPacket(b, b.length));
		s.close();
		assertEquals(agentPort, get(b, 0, 4));
		int[] rc = new int[get(b, 4, 4)];
		for (int i = 0; i < rc.length; i++)
			rc[i] = get(b, 8 + 4 * i, 4);
		return rc;
	}

	@Test
	public void multicastAndUdpProbesAnswered() throws Exception {
		AgentRun run = new AgentRun(true);
		assertArrayEquals(new int[] {1001, 1002}, probe("225.1.1.1", run.mcastPort, run.port));
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		// The probe goes out from udpSendPort, and answer reads the reply on this same socket.
		DatagramSocket u = new DatagramSocket(run.udpSendPort, lo);
		u.send(new DatagramPacket(new byte[4], 4, lo, run.udpPort));
		assertArrayEquals(new int[] {1001, 1002}, answer(u, run.port));
		run.stop();
	}
}
