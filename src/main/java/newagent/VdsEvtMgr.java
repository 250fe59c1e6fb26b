package newagent;

import java.util.ArrayList;

import tool.Tool;

/** Keeps the VDS library's notifications as events for the VDS consoles (client id 7). */
public class VdsEvtMgr extends EvtMgr {

	public VdsEvtMgr(ControllerMgr conMgr) {
		super(conMgr, 0, 0, 0, 0);
	}

	public void notifyProcess(ArrayList list) {
		for (int i = 0; i < list.size(); i++) {
			byte[] data = (byte[]) list.get(i);
			byte[] rec = new byte[EVT_LEN];
			Tool.setValue(rec, System.currentTimeMillis() / 1000, 4, 4);
			System.arraycopy(data, 0, rec, 24, Math.min(data.length, CON_EVT_LEN));
			addEvent(rec);
		}
		conMgr.notifyNewEvent(agentIndex);
	}
}
