package newagent;

/** Scans the SCSI bus and re-opens the controllers, away from the console's thread. */
public class ScanThread extends Thread {
	Agent agent;

	public ScanThread(Agent agent) {
		super("ScanThread");
		this.agent = agent;
		start();
	}

	public void run() {
		agent.conMgr.scanScsiBus();
	}
}
