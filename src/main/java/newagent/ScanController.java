package newagent;

import org.apache.log4j.Logger;

/**
 * Brings back the controllers that failed or were paused: re-opens each one whose handler is
 * below 0, re-reads its time or starts its EvtMgr, marks it active and tells its consoles; tries
 * again every RETRY_TIME until all are back. start() runs one worker at a time.
 */
public class ScanController implements Runnable {
	static Logger log = Logger.getLogger("agent_log");
	static final int RETRY_TIME = 3000;
	Agent agent;
	Thread worker;

	public ScanController(Agent agent) {
		this.agent = agent;
	}

	public synchronized void start() {
		if (worker == null || !worker.isAlive()) {
			worker = new Thread(this, "ScanController");
			worker.start();
		}
	}

	public void run() {
		while (!reopenAll()) {
			try {
				Thread.sleep(RETRY_TIME);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	boolean reopenAll() {
		boolean rc = true;
		ControllerMgr conMgr = agent.conMgr;
		for (int i = 0; i < Agent.numOfController; i++) {
			if (Agent.handler[i] >= 0)
				continue;
			int sn = Agent.controller[i];
			Agent.handler[i] = agent.nrc.NrcOpenComm(1, sn, 0);
			log.debug(sn + ":reopen:" + Agent.handler[i]);
			if (Agent.handler[i] < 0) {
				rc = false;
				continue;
			}
			try {
				if (Agent.evtMgr[i] != null) {
					conMgr.reInitTime(Agent.evtMgr[i], sn);
				} else {
					Agent.evtMgr[i] = new EvtMgr(conMgr,
							Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME)), 0, 2, sn);
					conMgr.initEvtMgr(Agent.evtMgr[i], sn, Agent.handler[i]);
				}
				Agent.active[i] = true;
				conMgr.notifyAgentInit(sn, true);
			} catch (Exception e) {
				log.debug("", e);
				if (Agent.handler[i] >= 0)
					agent.nrc.NrcCloseComm(Agent.handler[i]);
				Agent.handler[i] = -1;
				if (!Agent.evtMgr[i].isAlive())
					Agent.evtMgr[i] = null;
				rc = false;
			}
		}
		return rc;
	}
}
