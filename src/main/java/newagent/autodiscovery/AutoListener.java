package newagent.autodiscovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import newagent.Agent;

import org.apache.log4j.Logger;

import tool.Tool;

/**
 * Answers the consoles' discovery probes: any datagram to the multicast group, or to the UDP
 * port, gets the agent's TCP port (4 bytes), the count of alive controllers (4) and their serial
 * numbers (4 each); the multicast listener answers the sender, the UDP listener the sender's
 * address at sendPort.
 */
public class AutoListener extends Thread {
	static Logger log = Logger.getLogger("agent_log");
	Agent agent;
	DatagramSocket so;
	int sendPort;
	int agentPort;

	public AutoListener(Agent agent, MulticastSocket so, InetAddress group, int listenPort, int agentPort) {
		this(agent, so, 0, agentPort);
	}

	public AutoListener(Agent agent, DatagramSocket so, int sendPort, int agentPort) {
		super("AutoListener");
		this.agent = agent;
		this.so = so;
		this.sendPort = sendPort;
		this.agentPort = agentPort;
	}

	public void run() {
		byte[] buf = new byte[1024];
		while (!so.isClosed()) {
			try {
				DatagramPacket probe = new DatagramPacket(buf, buf.length);
				so.receive(probe);
				int[] sn = Agent.getAliveController();
				byte[] out = new byte[8 + 4 * sn.length];
				Tool.setValue(out, agentPort, 0, 4);
				Tool.setValue(out, sn.length, 4, 4);
				for (int i = 0; i < sn.length; i++)
					Tool.setValue(out, sn[i], 8 + 4 * i, 4);
				so.send(new DatagramPacket(out, out.length, probe.getAddress(),
						sendPort == 0 ? probe.getPort() : sendPort));
			} catch (IOException e) {
				log.debug("", e);
			}
		}
	}

	public void close() {
		so.close();
	}
}
