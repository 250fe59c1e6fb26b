package newagent;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import tool.Tool;

/**
 * Follows one controller's event log: every pullPeriod seconds it reads the controller's new
 * events, keeps them under the agent's own index and tells the registered consoles.
 * <p>
 * Event read (shared with the NRC stand-in): in = {0, 0, EVT_READ (2 bytes), last controller
 * sequence read (4), most events (4)}; the reply's data are CON_EVT_LEN-byte records with the
 * sequence at 0, the controller's clock ticks at 4, the event code at 8 and the event data from 12.
 * A console reads EVT_LEN-byte records: the agent index at 0, the event time (seconds since 1970)
 * at 4, the controller's time zone at 8 and the controller's record from 24.
 */
public class EvtMgr extends Thread {
	static Logger log = Logger.getLogger("agent_log");
	static final int EVT_LEN = 152;
	static final int CON_EVT_LEN = 128;
	static final int EVT_READ = 0x0E;
	static final int MAX_READ = 16;

	ControllerMgr conMgr;
	public int serialNum;
	public int pullPeriod;
	int waitTime;
	public String controllerName;
	public String modelName;
	public boolean slot_based_assign = false;
	public int primary_in_slot = 0;
	public boolean support_data_update_notify = false;
	public boolean support_agent_data = false;
	public ArrayList updatelist = new ArrayList();

	/** the newest event, the first one kept, the last one cleared */
	public long agentIndex;
	public long agentSIndex;
	public long agentLogIndex;
	ArrayList events = new ArrayList();
	long conIndex = 0;
	long conInitTime = 0;
	int timezone = 0;
	float clockTickPeriod = 1;

	public EvtMgr(ControllerMgr conMgr, int pullPeriod, long startIndex, int waitTime, int serialNum) {
		super("EvtMgr-" + serialNum);
		this.conMgr = conMgr;
		this.pullPeriod = pullPeriod;
		this.waitTime = waitTime;
		this.serialNum = serialNum;
		agentIndex = agentLogIndex = startIndex;
		agentSIndex = startIndex + 1;
	}

	public void setTimeInfor(long conInitTime, int timezone) {
		this.conInitTime = conInitTime;
		this.timezone = timezone;
	}

	public void setClockTickPeriod(float clockTickPeriod) {
		this.clockTickPeriod = clockTickPeriod;
	}

	public void run() {
		while (!isInterrupted()) {
			pull();
			try {
				sleep(pullPeriod * 1000L);
			} catch (InterruptedException e) {
				break;
			}
		}
		log.debug(serialNum + ": EvtMgr stop");
	}

	void pull() {
		byte[] in = new byte[12];
		Tool.setValue(in, EVT_READ, 2, 2);
		Tool.setValue(in, conIndex, 4, 4);
		Tool.setValue(in, MAX_READ, 8, 4);
		int[] rsp = new int[1];
		byte[] out = conMgr.NdPassThrough(in, 12 + MAX_READ * CON_EVT_LEN, serialNum, rsp, waitTime);
		if (out == null || Tool.getInt(out, 4, 2) != 0)
			return;
		int count = Tool.getInt(out, 8, 4) / CON_EVT_LEN;
		for (int i = 0; i < count; i++) {
			byte[] rec = new byte[EVT_LEN];
			System.arraycopy(out, 12 + i * CON_EVT_LEN, rec, 24, CON_EVT_LEN);
			conIndex = Tool.getLong(rec, 24, 4);
			Tool.setValue(rec, conInitTime + (long) (Tool.getLong(rec, 28, 4) * clockTickPeriod), 4, 4);
			rec[8] = (byte) timezone;
			addEvent(rec);
		}
		if (count > 0)
			conMgr.notifyNewEvent(agentIndex, serialNum);
		if (support_data_update_notify) {
			conMgr.pullNotifyUpdate(serialNum, updatelist);
			for (int i = 0; i < updatelist.size(); i++)
				conMgr.notityDataUpdate((byte[]) updatelist.get(i), serialNum);
			updatelist.clear();
		}
	}

	synchronized void addEvent(byte[] rec) {
		Tool.setValue(rec, ++agentIndex, 0, 4);
		events.add(rec);
	}

	public byte[] passEvents(long sIndex, int count, long[] index, byte proMaj, byte proMin) {
		return passEvents(sIndex, count, index);
	}

	/** Up to count events from sIndex (or the first one kept); index[0] is the first one given. */
	public synchronized byte[] passEvents(long sIndex, int count, long[] index) {
		if (sIndex < agentSIndex)
			sIndex = agentSIndex;
		int n = (int) Math.max(0, Math.min(count, agentIndex - sIndex + 1));
		byte[] rc = new byte[n * EVT_LEN];
		for (int i = 0; i < n; i++)
			System.arraycopy(events.get((int) (sIndex - agentSIndex) + i), 0, rc, i * EVT_LEN, EVT_LEN);
		index[0] = sIndex;
		return rc;
	}

	/** Clears the log up to sIndex, or all of it for 0, on the controller and here. */
	public synchronized void clearLog(long sIndex) {
		conMgr.clearLog(serialNum, sIndex);
		if (sIndex == 0)
			sIndex = agentIndex;
		while (agentSIndex <= sIndex) {
			events.remove(0);
			agentSIndex++;
		}
		agentLogIndex = sIndex;
	}
}
