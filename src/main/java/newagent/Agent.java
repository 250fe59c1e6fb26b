/*
 * Finds the RAID controllers on the host's SCSI bus by their inquiry data, keeps one slot per
 * controller across the static arrays controller, handler, fail_time, evtMgr and active (all
 * indexed alike), then starts the console listeners and discovery. The static lookups read these
 * arrays, so they give empty results until start() has filled them. A handler of -1 marks a closed
 * controller. close() followed by start(), as reset() does, rebuilds every array. VDS and snapshot
 * support switch on only when their libraries load.
 */
package newagent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

import QuadeFen.NRC;
import QuadeFen.SnapshotAgent;
import QuadeFen.VdsRaid;
import tool.Tool;

/**
 * The RAID agent: finds the controllers through NRC, follows their events and serves the
 * management consoles (ControllerMgr), the snapshot agent (CommFunc) and VDS (VdsRaid).
 */
public class Agent {
	static Logger log = Logger.getLogger("agent_log");
	/** inquiry data: peripheral device type of a RAID controller, offset of its serial number */
	static final int RAID_DEVICE_TYPE = 0x0C;
	static final int SERIAL_OFFSET = 36;

	/**
	 * 1 on Windows, 2 on Linux, 3 on any other system, chosen from os.name in start().
	 */
	public static byte PLATFORM;
	/**
	 * The local host's address bytes, or four zero bytes when the lookup throws.
	 */
	public static byte[] ip;
	public static int numOfController;
	/**
	 * The arrays start empty, so lookups made before start() loop zero times and return empty
	 * arrays.
	 */
	public static int[] controller = new int[0];
	/**
	 * -1 means closed; getAliveControllerIndex skips such slots and ScanController re-opens them.
	 */
	public static int[] handler = new int[0];
	public static long[] fail_time = new long[0];
	public static EvtMgr[] evtMgr = new EvtMgr[0];
	public static boolean[] active = new boolean[0];

	public ControllerMgr conMgr;
	public NRC nrc = new NRC();
	public VdsRaid vds = new VdsRaid();
	public SnapshotAgent snapshotAgent;
	public VdsEvtMgr vdsEvtMgr;
	public boolean isSupportVDS = false;
	public boolean isSupportSnapshotAgt = false;
	public ScanController scanController = new ScanController(this);

	public static void main(String[] args) {
		new Agent().start();
	}

	public static String version() {
		return "1.0";
	}

	void start() {
		log.debug("start " + version());
		String os = System.getProperty("os.name");
		PLATFORM = (byte) (os.startsWith("Windows") ? 1 : os.startsWith("Linux") ? 2 : 3);
		try {
			ip = InetAddress.getLocalHost().getAddress();
		} catch (Exception e) {
			log.debug("", e);
			ip = new byte[4];
		}
		conMgr = new ControllerMgr(this);
		ArrayList sns = new ArrayList();
		// When the NRC library does not load, no devices are listed, numOfController stays 0 and
		// every array is built empty.
		if (NRC.loadlibrary()) {
			ArrayList devs = conMgr.getHostSCSIDevice();
			for (int i = 0; i < devs.size(); i++) {
				byte[] data = ((SCSIDevice) devs.get(i)).getQueryData();
				// Masking with 0x1F keeps the peripheral device type, the low five bits of inquiry
				// byte 0; a match adds the four bytes at SERIAL_OFFSET, read low byte first.
				if ((data[0] & 0x1F) == RAID_DEVICE_TYPE)
					sns.add(new Integer(Tool.getInt(data, SERIAL_OFFSET, 4)));
			}
		}
		numOfController = sns.size();
		controller = new int[numOfController];
		for (int i = 0; i < numOfController; i++)
			controller[i] = ((Integer) sns.get(i)).intValue();
		handler = new int[numOfController];
		// Every slot starts closed, so a controller counts as alive only once a handle of 0 or
		// more is stored for it.
		Arrays.fill(handler, -1);
		fail_time = new long[numOfController];
		evtMgr = new EvtMgr[numOfController];
		active = new boolean[numOfController];

		// The && skips Initialize when the library fails to load; VDS counts as supported only
		// when Initialize returns 0.
		isSupportVDS = VdsRaid.loadlibrary() && vds.Initialize() == 0;
		snapshotAgent = new SnapshotAgent(this);
		isSupportSnapshotAgt = SnapshotAgent.loadlibrary();
		if (isSupportSnapshotAgt) {
			snapshotAgent.Initialize(0);
			snapshotAgent.loadDBSettingLib();
			snapshotAgent.loadHostVolInfo();
		}

		conMgr.init(numOfController);
		// active follows whichever evtMgr slots are set once conMgr.init has run.
		for (int i = 0; i < numOfController; i++)
			active[i] = evtMgr[i] != null;
		new Thread(conMgr, "Listener").start();
		// An absent setting gives Boolean.valueOf(null), which is false, so the SSL listener stays
		// off.
		if (Boolean.valueOf(AgentProperty.getValue(AgentProperty.AGENT_SSLENABLE)).booleanValue())
			new Thread(conMgr, "SSL").start();
		conMgr.initAutoDiscovery();
		log.debug("controllers:" + numOfController + " VDS:" + isSupportVDS + " snapshot agent:" + isSupportSnapshotAgt);
	}

	/** A controller is alive while it is open and has an EvtMgr. */
	public static int[] getAliveControllerIndex() {
		// Fills an array sized for every controller, then trims it to the n alive ones; handler
		// {2, -1, 5} with all EvtMgrs set gives {0, 2}.
		int n = 0;
		int[] rc = new int[numOfController];
		for (int i = 0; i < numOfController; i++)
			if (handler[i] >= 0 && evtMgr[i] != null)
				rc[n++] = i;
		return Arrays.copyOf(rc, n);
	}

	public static int[] getAliveController() {
		// The copy from getAliveControllerIndex is overwritten in place with the serial numbers at
		// those indexes.
		int[] rc = getAliveControllerIndex();
		for (int i = 0; i < rc.length; i++)
			rc[i] = controller[rc[i]];
		return rc;
	}

	public static int getAliveCountOfController() {
		return getAliveControllerIndex().length;
	}

	/** Closes listeners, event threads, controllers and native libraries. */
	synchronized void close() {
		// Connections and event threads stop before the NRC handles close; handler is then reset
		// to -1 so no controller counts as alive.
		conMgr.closeAllConnection();
		conMgr.stopAllEvtMgr();
		conMgr.closeAllNRC();
		Arrays.fill(handler, -1);
		if (isSupportVDS)
			vds.Uninitialize();
		if (isSupportSnapshotAgt)
			snapshotAgent.Uninitialize();
	}

	public void exit() {
		close();
		log.debug("exit");
		System.exit(0);
	}

	/** Closes all and starts again with the saved settings. */
	public void reset() {
		close();
		log.debug("reset");
		// start() reads the settings held in AgentProperty, which setValue has already updated in
		// memory, and rebuilds every array.
		start();
	}

	public void stopJavaService(String[] args) {
		exit();
	}
}
