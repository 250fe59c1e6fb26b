/*
 * Serves one client socket on its own thread. It reads raw bytes, cuts them into framed messages,
 * dispatches each one by command code to a handler, and writes exactly one reply per handled
 * message. Each handler reads fields at fixed offsets of inMsg, may build outMsgBytes, and returns
 * a status code; run turns any non-success code, or a missing reply, into an error message.
 * Per-connection flags for login, device password, agent or proxy authentication and guest mode
 * decide which commands succeed, and most handlers refuse until login has run. Locks, event
 * registration and pass-through go through the shared ControllerMgr and Agent's static controller
 * arrays.
 */
package newagent;

import QuadeFen.OutputCdataStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import tool.Tool;

/**
 * One instance per accepted socket; all of its non-static fields belong to that single session and
 * are touched only by this thread's run loop.
 */
public class ClientHandler extends Thread {

	static Logger log = Logger.getLogger("agent_log");
	Socket so;
	/**
	 * In handleNdPassThrough, a request with serial number 0 and an operation code above this
	 * value goes to the VDS command path instead of a device.
	 */
	final int VDS_CODE=0x90;
	/**
	 * When the 2-byte operation field at offset 50 equals this value, handleNdPassThrough sends
	 * the payload to the snapshot configuration command.
	 */
	final int SNAPSHOT_AGENT_MAGIC_CODE=0xfdfa;
	/**
	 * Receive buffer for one read; handleInput replaces it with a bigger array when carried-over
	 * bytes plus newly read bytes exceed its length, so its size can grow over a session.
	 */
	byte[] buf = new byte[4124];
	/**
	 * The message now being handled; handleInput sets it and every handler reads its fields from
	 * inMsg.msg.
	 */
	Message inMsg;
	/**
	 * Set only by handleLogin; nearly every handler returns 0x0161 while it is false, and
	 * handleLogout does not reset it.
	 */
	boolean isLogin = false;
	/**
	 * Set when a device password check passes (lock, force lock, lock anyway, authenticate) and
	 * also when locking as guest; cleared by unlock. File commands, clear log and checked
	 * pass-through require it.
	 */
	boolean isPWOK = false;
	String clientIP;
	int clientPort;
	ControllerMgr server;
	BufferedInputStream in;
	BufferedOutputStream out;
	/**
	 * Reply bytes for the current message; run resets it to null before each dispatch so a handler
	 * that builds nothing produces an error reply.
	 */
	byte[] outMsgBytes;
	/**
	 * Taken from byte 40 of the login message; 7 selects the VDS event manager in register and
	 * get-event, only 3 may acknowledge notifications, and 8 turns a proxy key check into proxy
	 * authentication.
	 */
	int clientID;
    /**
     * Last acknowledged event index per controller, indexed by controller index and allocated at
     * login; handleNotificationAck only lets it move forward.
     */
    long[] ackIndex;
    /**
     * Bytes of an incomplete message kept from the previous read, placed in front of the next
     * read's data by handleInput.
     */
    byte[] leftbytes = null;
    /**
     * Number of valid bytes in buf, including any prepended leftover.
     */
    int readbytes;
    /**
     * Offset in buf where the next unconsumed message starts; reset to 0 after every read.
     */
    int bufPos = 0;
    /**
     * Protocol version from login bytes 42 and 43; several reply builders and the auto-discovery
     * layout depend on it.
     */
    byte proMaj;
    byte proMin;
    /**
     * Set by handleNdPassThrough when a forwarded command changes device data; run sends the
     * pending record once the whole read batch is handled, so only the last record set in a batch
     * is sent.
     */
    boolean notifyUpdate = false;
    byte[] notifyUpdateData;
    int notifyUpdateID = 0;
    /**
     * Set only by handleResetShutdown; the read loop checks it after a batch, and shutdownop (1 or
     * 2) chooses exit or reset once the loop ends.
     */
    boolean shutdown = false;
    int shutdownop = 0;
    /**
     * Set by agent password or proxy key authentication; the configuration-changing commands
     * return 0x0172 without it.
     */
    boolean isAgentAuthenticate = false;
    /**
     * True after locking with the password "guest"; checked pass-through then only allows
     * operations isGuestPermit accepts. Force lock, authenticate and unlock clear it.
     */
    boolean asGuest = false;
    /**
     * Cached host SCSI device list, filled lazily by device info and refreshed by the device list
     * command.
     */
    ArrayList scsiDevices = new ArrayList();
    /**
     * Set only when a proxy key check passes for clientID 8; handleNdPassThrough then skips the
     * password and guest checks.
     */
    boolean isProxyAuthenticate = false;
    /**
     * With SSL the header CRC check is skipped in run and every message is treated as passing it.
     */
    boolean useSSL = false;
    boolean VDSINIT = false;
    /**
     * Recreated on each needNotifyUpdate call over a fresh 16-byte-capacity byte stream.
     */
    OutputCdataStream oms = null;
    /**
     * Set by handleRegister_primary and cleared by handleNewUnRegister; while true, get event, get
     * event index and clear log forward the raw message to the agent instead of answering locally.
     */
    boolean getEvtFromPrimary = false; 

	/**
	 * Names the thread after the peer address and places it in the given thread group; the streams
	 * are opened later in run.
	 */
	public ClientHandler(Socket so, ControllerMgr server, ThreadGroup parent, boolean usessl) {
		super(parent, so.getInetAddress().toString());
		this.so = so;
		this.server = server;
		useSSL = usessl;
	}

	/**
	 * Reads until end of stream, an exception, or a shutdown request, handling every complete
	 * message in each read before reading again.
	 */
	public void run() {
		try {
			in = new BufferedInputStream(so.getInputStream());
			out = new BufferedOutputStream(so.getOutputStream());
			// shutdown is only checked between reads, so a shutdown request is answered and the
			// rest of its batch handled before the loop ends.
			while (!shutdown) {
				// End of stream: drop every lock this client holds and close the socket.
				if ((readbytes = in.read(buf)) == -1) {
					log.debug("Client finish");
					releaseLocker();
					so.close();
					break;
				}
				// Parsing restarts at the buffer start; handleInput puts any leftover bytes there
				// first.
				bufPos = 0;
				// handleInput returns true once per complete message in the buffer and false when
				// none is left.
				while(handleInput()){
					outMsgBytes = null;
					int rc;
					// 0x015e is the value every handler uses for success, so with SSL every header
					// counts as valid.
					if(useSSL){
						rc = 0x015e;
					}else{
						rc = inMsg.checkHeaderCRC();	
					}
					int reqid = inMsg.getValue(8);
					Tool.printHexBytes(inMsg.msg, "Packet("+reqid+")IN:      ");
					if(rc == 0x015e){
						// Device serial number as the handlers read it; the branch below may
						// replace it for historic log data.
						int serialNum = inMsg.getValue(512);
						// When byte 39 is nonzero and the 4-byte field at offset 32 is positive,
						// that field becomes the serial; for example byte 39 = 1 and field = 5
						// looks up the event manager of serial 5.
						if(Tool.getInt(inMsg.msg, 39, 1) != 0 && Tool.getInt(inMsg.msg, 32, 4)>0){//Historic log event data 
							serialNum = Tool.getInt(inMsg.msg, 32, 4);
						}
						EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
						// Such historic-data messages go to checked pass-through whatever their
						// command code, but only if that device's event manager supports agent
						// data.
						if(Tool.getInt(inMsg.msg, 39, 1) != 0 && evtMgr != null && evtMgr.support_agent_data){	
							rc = handleNdPassThrough(true);
						}else{
							// Command code of the message; each case sets rc and may set
							// outMsgBytes.
							switch (inMsg.getValue(2)) {
							case 0x03:
								rc = handleNdPassThrough(true);
								break;
							case 0x04:
								rc = handleNdPassThrough(false);
								break;
							case 0x07d7:
								rc = handleSyncSMP();
								break;
							case 0x05:
								rc = handleGetAllComm();
								break;
                            case 0x08:
                                rc = handleRegister();
                                break;
                            case 0x09:
                                rc = handleGetEvent();
                                break;
                            case 0x0a:
                                rc = handleGetAllCommCount();
                                break;
                            case 0x0b:
                            	rc = handleUnRegister();
                            	break;
                            case 0x32:
                                rc = handleLogin();
                                break;
                            case 0x33:
                                rc = handleLogout();
                                break;
                            // This command gets no reply; bufPos must be advanced here because
                            // continue skips the advance at the loop end, and without it the same
                            // message would be parsed again.
                            case 0x35:
                                bufPos += inMsg.msg.length;
                                continue;
                            case 0x36:
                            	rc = handleLock();
                                break;
                            case 0x37:
                                rc = handleUnLock();
                                break;
                            case 0x38:
                                rc = handleReadFile();
                                break;
                            case 0x39:
                                rc = handleWriteFile();
                                break;
                            case 0x3a:
                            	rc = handleForceLock();
                            	break;
                            case 0x3c:
                            	rc = handleQueryMode();
                            	break;
                            case 0x3e:
                                rc = handleNotificationAck();
                                break;
                            case 0x3f:
                            	rc = handleNewRegister();
                                break;
                            case 0x40:
                            	rc = handleNewUnRegister();
                            	break; 
                            case 0x47:
                            	rc = handleGetEventIdx();
                            	break;
                            case 0x48:
                            	rc = handleAuthenticate();
                            	break;
                            case 0x49:
                            	rc = handleClearLog();
                            	break;
                            case 0x4b:
                            	rc = handleLockAnyway();
                            	break;
                            case 0x4d:
                            	rc = handleScanScsiBus();
                            	break;
                            case 0x4e:
                            	rc = handleRegister_primary();
                            	break;
                            case 0x61:
                            	rc = handleResetShutdown();
                            	break;
                            case 0x62:
                            	rc = handleSSL();
                            	break;
                            case 0x63:
                            	rc = handlePort();
                            	break;
                            case 0x64:
                            	rc = handleAutoDiscovery();
                            	break;
                            case 0x65:
                            	rc = handlePullPeriod();
                            	break;
                            case 0x66:
                            	rc = handleGetConfigInfor();
                            	break;
                            case 0x67:
                            	rc = handleSaveConfigInfor();
                            	break;
                            case 0x68:
                            	rc = handleAgentAuthenticate();
                            	break;
                            case 0x69:
                            	rc = handleAgentSetPWD();
                            	break;
                            case 0x75:
                            	rc = handleProxyKeyAuthenticate();
                            	break;
                            case 0x76:
                            	rc = handleGetHostDirView();
                            	break;
                            case 0x81:
                            	rc = handleGetHostDeviceList();
                            	break;
                            case 0x82:
                            	rc = handleGetHostDeviceInfor();
                            	break;
                            case 0x83:
                            	rc = handleGetHostName();
                            	break;
                            case 0x85:
                            	rc = handleVDSSupport();
                            	break;
                            case 0x86:
                            	rc = handlePauseNRC();
                            	break;
                            case 0x87:
                            	rc = handleStartNRC();
                            	break;
                            case 0x12d:
                            	rc = handleReadFileExt();
                            	break;
                            case 0x12e:
                            	rc = handleWriteFileExt();
                            	break;
                            case 0xbb8:
                            	rc = handleEonPathCmd();	
								break;
	                            // Unknown command codes get 0x015c and an error reply.
	                            default:
	                                rc = 0x015c;
	                            }
						}
					}
					// A failing code, or success with no reply built (as handleVDSSupport always
					// does), sends an error message carrying rc, so success can also be reported
					// this way.
					if (rc != 0x015e || outMsgBytes == null) {
                    	outMsgBytes = MessageMgr.createErrorMsg(inMsg, rc);
                    }
					Tool.printHexBytes(outMsgBytes, "Packet("+reqid+")OUT("+rc+"):");
                    out.write(outMsgBytes);
                    out.flush();
                    // Move past the message just handled so the next handleInput call starts after
                    // it.
                    bufPos += inMsg.msg.length;
				}
				// Pending data-change record from handleNdPassThrough, sent after the replies of
				// the batch and then cleared.
				if(notifyUpdate){
					server.notityDataUpdate(notifyUpdateData, notifyUpdateID);
					notifyUpdate = false;
					notifyUpdateData = null;
					notifyUpdateID = 0;
				}
			}
			// Reached only after a shutdown request or end of stream; with shutdownop 1 or 2 all
			// event managers stop, clients are notified, all connections close, then the agent
			// exits (1) or resets (2).
			if(shutdownop != 0){
				server.stopAllEvtMgr();
				server.notifyReset(shutdownop);
				server.closeAllConnection();
				if(shutdownop == 1)
					server.agent.exit();
				else if(shutdownop == 2)
					server.agent.reset();
			}
		} catch (Exception e) {
			// Any exception, such as a malformed message indexing past its array, ends the
			// session, releases its locks and closes the socket.
			log.debug("client stop", e);
			releaseLocker();
			try {
				so.close();
			} catch (IOException ex) {
			}
		}
		log.debug("client session stop");
	}
	
    	/**
    	 * Finds the next complete message from bufPos, stores it in inMsg and returns true;
    	 * otherwise saves the unconsumed tail in leftbytes and returns false. A frame starts with
    	 * the 2-byte value 0xaefa, carries a 4-byte body size at offset 20 and spans 44 + size
    	 * bytes; for size 16 it needs 60 bytes from its start. Bytes before a marker are skipped
    	 * one at a time.
    	 */
    	private boolean handleInput(){
    		boolean rc = false;
    		// leftbytes is only set on a false return, which ends the batch, so this merge runs
    		// only on the first call after a read, while bufPos is 0.
    		if(leftbytes != null){
    			log.debug("client handleInput has left");
    			// The new data is copied aside first because the leftover is written over the
    			// front of the same array.
    			byte[] temp = new byte[readbytes];
            	System.arraycopy(buf, 0, temp, 0, temp.length);
            	if(readbytes+leftbytes.length>buf.length)//grow the buffer when the carried-over and new bytes do not fit
            		buf = new byte[readbytes+leftbytes.length];
            	System.arraycopy(leftbytes, 0, buf, 0, leftbytes.length);
            	System.arraycopy(temp, 0, buf, 0+leftbytes.length, temp.length);
            	readbytes += leftbytes.length;
            	leftbytes = null;
    		}
    		while(bufPos<readbytes){
	    		// More than 40 bytes are required before the size field at offsets 20 to 23 is
	    		// read.
	    		if(Tool.getInt(buf, bufPos, 2) == 0xaefa && readbytes-bufPos>40){
	    			int inSize = Tool.getInt(buf, bufPos+20, 4);
	    			if(readbytes-bufPos >= 44+inSize){
	    				byte[] cmdbuf = new byte[44+inSize];
	        			System.arraycopy(buf, bufPos, cmdbuf, 0, cmdbuf.length);
	        			inMsg = new Message(cmdbuf);
	        			rc = true;
	    				return rc;
	    			}
	    		}
	    		if(readbytes-bufPos < 2 || Tool.getInt(buf, bufPos, 2) == 0xaefa)
	    			break;//an incomplete message: the rest comes with the next read
	    		bufPos++;
	    	}
    		// Whatever remains from bufPos on, such as a partial frame or a single trailing byte,
    		// is kept for the next read.
    		if(bufPos < readbytes){
    			leftbytes = new byte[readbytes-bufPos];
    			System.arraycopy(buf, bufPos, leftbytes, 0, leftbytes.length);
    		}else if(bufPos == readbytes){
    			leftbytes = null;
    		}
    		return rc;
    	}
	
	/**
	 * Never builds a reply, so run answers with an error message holding 0x015e when VDS is
	 * supported and 0x0173 when not.
	 */
	private int handleVDSSupport(){
		int rc = 0x015e;
		if(!server.agent.isSupportVDS)
			rc = 0x0173;
		return rc;
	}
	
	/**
	 * Records the protocol version and client identity, marks the session logged in and seeds
	 * ackIndex. Versions above 4.0 are refused with 0x015b: 4.0 and 3.9 pass, 4.1 and 5.0 do not.
	 */
	private int handleLogin(){
		int rc = 0x015e;
		this.proMaj = inMsg.msg[42];
        this.proMin = inMsg.msg[43];
		if(this.proMaj > 4 || (this.proMaj == 4 && this.proMin > 0)){
        	rc = 0x015b;
    		return rc;
        }
		clientID = inMsg.msg[40];
   		this.setClientIP();
   		isLogin = true;
		// Each acknowledgement index starts at the current agentIndex of that controller's live
		// event manager; missing or dead managers leave 0.
		ackIndex = new long[Agent.numOfController];
		for(int i=0; i<ackIndex.length; i++){
		    if(Agent.evtMgr[i] != null && Agent.evtMgr[i].isAlive())
    			ackIndex[i] = Agent.evtMgr[i].agentIndex;
		}
		outMsgBytes = MessageMgr.createLoginMsg(inMsg, proMaj, proMin);
		return rc;
	}

	/**
	 * Only builds the logout reply; isLogin stays true and the socket stays open.
	 */
	private int handleLogout() {
		int rc = 0x015e;
		if (isLogin) {
			outMsgBytes = MessageMgr.createLogoutMsg(inMsg);
		}else{
			rc = 0x0161;
		}
		return rc;
	}

	/**
	 * If the device already has a lock holder (this client included), the reply carries that
	 * holder's "ip:port" and no password is checked. Otherwise the password must pass, or be
	 * "guest", and the lock is recorded under this client's ip:port.
	 */
	private int handleLock() {
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		if(!server.isGoodDeviceId(serialNum)){
			rc = 0x015d;
			return rc;
		}
		Object locker = server.Locker.get(new Integer(serialNum));
		if(locker != null){
			outMsgBytes = MessageMgr.createLockMsg(inMsg, serialNum,
					locker.toString(), proMaj, proMin);
		}else{
			// Password length comes from the message value read with 2048, the password index from
			// offset 44, and the password bytes from offset 52.
			int len = inMsg.getValue(2048);
			int pwdIndex = Tool.getInt(inMsg.msg, 44, 4);
			byte[] pwd = new byte[len];
			if(len != 0)
				System.arraycopy(inMsg.msg, 52, pwd, 0, len);
			// A guest password skips checkPW but still sets isPWOK below; the guest limits come
			// from asGuest in handleNdPassThrough.
			if(new String(pwd).equalsIgnoreCase("guest"))
				asGuest = true;
			else if((rc = server.checkPW(pwd, serialNum, pwdIndex)) != 0x015e){
				return rc;
			}
			isPWOK = true;
			server.Locker.put(new Integer(serialNum), clientIP + ":"	+ clientPort);
			outMsgBytes = MessageMgr.createLockMsg(inMsg, serialNum, null, proMaj, proMin);
		}
		return rc;
	}
	
	/**
	 * Always checks the real password (no guest), clears guest mode, and takes the lock from any
	 * holder. A different previous holder is notified, and the reply names it, or null if the
	 * device was free.
	 */
	private int handleForceLock(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		if(!server.isGoodDeviceId(serialNum)){
			rc = 0x015d;
			return rc;
		}
		int len = inMsg.getValue(2048);
		int pwIndex = Tool.getInt(inMsg.msg, 44, 4);
		byte[] pwd = new byte[len];
		if(len != 0)
			System.arraycopy(inMsg.msg, 52, pwd, 0, len);
		if((rc = server.checkPW(pwd, serialNum, pwIndex)) != 0x015e){
			return rc;
		}
		isPWOK = true;
		asGuest = false;
		Object locker = server.Locker.get(new Integer(serialNum));
		if(locker != null && !locker.equals(clientIP+":"+clientPort)){
			server.notifyLockHolderChange(locker.toString(), clientIP+":"+clientPort, serialNum);
		}
		server.Locker.put(new Integer(serialNum), clientIP + ":"	+ clientPort);
		outMsgBytes = MessageMgr.createForceLockMsg(inMsg, serialNum, (locker==null?null:locker.toString()), proMaj, proMin);
		return rc;
	}
	
	/**
	 * Same flow as handleForceLock except that asGuest is left as it was, so a guest session stays
	 * limited after taking the lock.
	 */
	private int handleLockAnyway() {
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		if(!server.isGoodDeviceId(serialNum)){
			rc = 0x015d;
			return rc;
		}
		byte[] pwd = new byte[inMsg.getValue(2048)];
		System.arraycopy(inMsg.msg, 52, pwd, 0, pwd.length);
		if((rc = server.checkPW(pwd, serialNum, Tool.getInt(inMsg.msg, 44, 4))) != 0x015e){
			return rc;
		}
		isPWOK = true;
		Object locker = server.Locker.get(new Integer(serialNum));
		if(locker != null && !locker.equals(clientIP+":"+clientPort)){
			server.notifyLockHolderChange(locker.toString(), clientIP+":"+clientPort, serialNum);
		}
		server.Locker.put(new Integer(serialNum), clientIP + ":"	+ clientPort);
		outMsgBytes = MessageMgr.createForceLockMsg(inMsg, serialNum, (locker==null?null:locker.toString()), proMaj, proMin);
		return rc;
	}
	
	/**
	 * Creates a ScanThread for the agent and replies success at once without waiting for any scan
	 * result.
	 */
	private int handleScanScsiBus(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		new ScanThread(server.agent);
		outMsgBytes = MessageMgr.createErrorMsg(inMsg, 0x015e);
		return rc;
	}
	
	private int handlePauseNRC(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		// The 2-byte value at offset 40 is passed to pauseNRC unchecked.
		server.pauseNRC(Tool.getInt(inMsg.msg, 40, 2));
		outMsgBytes = MessageMgr.createErrorMsg(inMsg, 0x015e);
		return rc;
	}
	
	private int handleStartNRC(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		server.startNRC();
		outMsgBytes = MessageMgr.createErrorMsg(inMsg, 0x015e);
		return rc;
	}
	
	/**
	 * Only the current holder, matched by this client's ip:port, may unlock (else 0x0169); an
	 * unlocked device gives 0x0168. A successful unlock clears isPWOK and asGuest, so file and
	 * checked pass-through commands need a new lock or authenticate.
	 */
	private int handleUnLock(){
		int rc = 0x015e;
		if(!isLogin){ 
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		if(!server.isGoodDeviceId(serialNum)){
			rc = 0x015d;
			return rc;
		}
		Object locker = server.Locker.get(new Integer(serialNum));
		if (locker != null) {
			if(!locker.equals(clientIP + ":" + clientPort)){
				rc = 0x0169;
				return rc;
			}
			isPWOK = false;
			asGuest = false;
			server.Locker.remove(new Integer(serialNum));
			outMsgBytes = MessageMgr.createUnLockMsg(inMsg, serialNum);
		}else{
			rc = 0x0168;
			return rc;
		}
		return rc;
	}

    private int handleQueryMode(){
        int rc = 0x015e;
        if(!isLogin){
        	rc = 0x0161;
        	return rc;
        }
        outMsgBytes = MessageMgr.createQueryMsg(inMsg, this.proMaj, this.proMin);
        return rc;
    }
	
	private int handleGetAllComm(){
		int rc = 0x015e;
		if(!isLogin){ rc = 0x0161;
			return rc;
		}
		
		
		outMsgBytes = MessageMgr.createGetAllCommMsg(inMsg, this.proMaj, this.proMin);
		return rc;
	}

	private int handleGetAllCommCount(){
		int rc = 0x015e;
		if(!isLogin){ rc = 0x0161;
			return rc;
		}
		outMsgBytes = MessageMgr.createGetAllCommCountMsg(inMsg);
		return rc;
	}
	
	/**
	 * Forwards the raw message to the agent for devices whose event manager supports agent data,
	 * otherwise 0x015c. It blocks this connection's thread in the retry loop, so no other message
	 * from this client is handled meanwhile.
	 */
	private int handleSyncSMP(){
		int rc = 0x015e;
		byte[] passOut = null;
		if(!isLogin){ rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
		if(evtMgr == null || !evtMgr.support_agent_data){
			rc = 0x015c;
			return rc;
		}
		int[] rsp = new int[1];
		// Retries every 6 seconds while the socket is open; a response code of -30 or -28 stops at
		// once with 0x0163.
		while (!so.isClosed()) {
			passOut = server.AgentPassThru(inMsg.msg, serialNum, rsp, 0);
			if(passOut != null)
				break;
			if(rsp[0] == -30 || rsp[0] == -28){
				rc = 0x0163;
				return rc;
			}
			log.debug("handleSyncSMP->agent no response, in retry block until connection broken");
			try {
				Thread.sleep(6000);
			} catch (Exception ex) {
			}
		}
		outMsgBytes = passOut;
		return rc;
	}

	/**
	 * Forwards a device command and wraps or relays the answer. Snapshot and VDS commands are
	 * routed first without any device checks; the rest need a valid device, a passed password
	 * unless chkPW is false, proxy-authenticated or historic data, and guest permission.
	 */
	private int handleNdPassThrough(boolean chkPW) {
		int rc = 0x015e;
		if(!isLogin){ rc = 0x0161;
			return rc;
		}
		boolean agentPassThru = false;
		int serialNum = inMsg.getValue(512);
		byte[] passIn = null;
		int outSizeCmd;
		int inSize;
		// Historic log data takes its serial from offset 32 and skips the password checks and
		// payload extraction below.
		if(Tool.getInt(inMsg.msg, 39, 1) != 0 && Tool.getInt(inMsg.msg, 32, 4)>0){//Historic log event data 
			serialNum = Tool.getInt(inMsg.msg, 32, 4);
			agentPassThru = true;
		}
		if(Tool.getInt(inMsg.msg, 50, 2) == this.SNAPSHOT_AGENT_MAGIC_CODE){// for snapshot SNAPSHOT_AGENT_MAGIC_CODE, passin msg begin at 48
			if(!server.agent.isSupportSnapshotAgt){
				rc = 0x0173;
				return rc;
			}
			// Payload starts at offset 48 and is 8 bytes shorter than the size read with 32; for a
			// size of 24, 16 bytes are copied.
			inSize = inMsg.getValue(32)-8;
			outSizeCmd = inMsg.getValue(16);
			passIn = new byte[inSize];
			System.arraycopy(inMsg.msg, 48, passIn, 0, inSize);
			byte[] passOut = server.sendSnapshotCfgCmd(passIn, inSize);
			outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, passOut);
			return rc;
		}else if(serialNum == 0 && Tool.getInt(inMsg.msg, 50, 2)>VDS_CODE){//for vds from ndpass and serial 0
			if(!server.agent.isSupportVDS){
				rc = 0x0173;
				return rc;
			}
			inSize = inMsg.getValue(32)-8;
			outSizeCmd = inMsg.getValue(16);
			passIn = new byte[inSize];
			System.arraycopy(inMsg.msg, 48, passIn, 0, inSize);
			byte[] passOut = server.sendVDSCmd(passIn, inSize);
			outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, passOut);
			return rc;
		}else if(!server.isGoodDeviceId(serialNum)){
			rc = 0x015d;
			return rc;
		}
		// A proxy-authenticated session skips both password checks even for commands dispatched
		// with chkPW true.
		if(this.isProxyAuthenticate){
			chkPW = false;
		}
		if(!agentPassThru && chkPW && !this.isPWOK){
			rc = 0x0168;
			return rc;
		}
		if(!agentPassThru && chkPW && asGuest && !isGuestPermit(inMsg.msg)){
			rc = 0x015a;
			return rc;
		}
		outSizeCmd = inMsg.getValue(16);
		if(!agentPassThru){
			inSize  = inMsg.getValue(32)-8;
			passIn  = new byte[inSize];
			System.arraycopy(inMsg.msg, 48, passIn, 0, inSize);
		}
		
		int[] rsp = new int[1];
		byte[] passOut = null;
		EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
		// Operation 8 with byte 52 = 1 and byte 56 equal to 0 or 2 (not historic) gets a single
		// attempt in mode 2 without retry; every other request goes through the retry loop.
		if(agentPassThru || Tool.getInt(inMsg.msg, 50, 2) != 8 || Tool.getInt(inMsg.msg, 52, 1) !=1 || (Tool.getInt(inMsg.msg, 56, 1)!=0 && Tool.getInt(inMsg.msg, 56, 1)!=2)){
			while (!so.isClosed()) {
				// Historic data, or byte 46 = 2, on a device with agent-data support sends the
				// whole raw message to the agent and relays its answer unchanged; otherwise the
				// extracted payload goes to NdPassThrough.
				if((Tool.getInt(inMsg.msg, 39, 1) != 0 || Tool.getInt(inMsg.msg, 46, 1) == 2) && evtMgr != null  && evtMgr.support_agent_data){
					passOut = server.AgentPassThru(inMsg.msg, serialNum, rsp, 0);
					agentPassThru = true;
				}else{
					passOut = server.NdPassThrough(passIn, outSizeCmd, serialNum, rsp, 0);				
				}
				if(passOut != null)
					break;
				if(rsp[0] == -30 || rsp[0] == -28){
					rc = 0x0163;
					return rc;
				}
				log.debug("agent no response, in retry block until connection broken");
				try {
					Thread.sleep(6000);
				} catch (Exception ex) {
				}
			}
		}else{
			// Single attempt: a null answer becomes 0x0163 for codes -30 or -28, and 0x016a
			// otherwise.
			passOut = server.NdPassThrough(passIn, outSizeCmd, serialNum, rsp, 2);
			if(passOut == null){
				if(rsp[0] == -30 || rsp[0] == -28){
					rc = 0x0163;
				}else{
					log.debug("agent_not_in_active_mode");
					rc = 0x016a;
				}
				return rc;
			}
		}
		// Null here means the retry loop ended because the socket closed.
		if(passOut == null){
			rc = 0x016a;
			return rc;
		}
		// A pending update record is queued only when the device's event manager does not report
		// data changes itself; needNotifyUpdate also fills notifyUpdateData.
		if(evtMgr != null && !evtMgr.support_data_update_notify && needNotifyUpdate(inMsg.msg)){
			notifyUpdate = true;
			notifyUpdateID = serialNum;
		}
		// Agent answers are already complete messages; ND answers are wrapped in a pass-through
		// reply.
		if(agentPassThru) // not ND passthru
			outMsgBytes = passOut;
		else
			outMsgBytes = MessageMgr.createNdPassThroughMsg(inMsg, passOut);
		return rc;
	}
	
	/**
	 * Sends a 16-byte record right away instead of queueing it: byte 0 holds 0x08 and the start
	 * index is written as 4 bytes from offset 2, the rest is zero.
	 */
	private void sendEventClearUpdate(long sIndex, int serialNum){
		byte[] msg = new byte[16];
		msg[0] = 0x08;
		Tool.setValue(msg, sIndex, 2, 4);
		server.notityDataUpdate(msg, serialNum);
	}
	
	/**
	 * Decides from the operation code at offset 50 and its sub-fields whether the forwarded
	 * command changes device data. If so it writes a record of type code, zero, identifier fields
	 * and trailing values, and keeps the first 16 bytes written as notifyUpdateData. Unlisted
	 * operation codes return false.
	 */
	private boolean needNotifyUpdate(byte[] msg){
		boolean rc = false;
		ByteArrayOutputStream bs = new ByteArrayOutputStream(16);
		oms = new OutputCdataStream(bs);
		int op = Tool.getInt(msg, 50, 2);
		try{
			switch(op){
				case 1:
					// Operation 1 notifies when bytes 54 and 55 are both 1 and byte 59 is 0x2b or
					// 0x2d.
					if(msg[54] == 1 && msg[55] == 1 && (msg[59] == 0x2b || msg[59] == 0x2d)){
						rc = true;
						oms.writeCChar(0);
						oms.writeCChar(0);
						oms.writeCChar(msg[54]);
						oms.writeCChar(msg[55]);
						oms.writeCLong(0);
						oms.writeCLong(0);
					}else if(msg[54] == 1 && msg[55] == 2 && Tool.getInt(msg, 62, 2) == 1
							&& (msg[64] == 0x12 || msg[64] == 0x14 || msg[64] == 0x21 || msg[64] == 0x23
								|| msg[64] == 0x25 || msg[64] == 0x22 || msg[64] == 0x33 || msg[64] == 0x34)){
						// Second operation 1 case: bytes 54/55 are 1/2, the 2-byte field at 62 is
						// 1, and byte 64 is one of the listed sub-commands.
						rc = true;
						oms.writeCChar(0x0a);
						oms.writeCChar(0);
						oms.writeCChar(msg[64]);
						oms.writeCChar(msg[65]);
						// offset of the eight id bytes depends on the sub-command; unknown ones send zeros
						int from = -1;
						// Example: byte 65 = 0x12 with byte 64 = 0x25 copies bytes 80 to 87; byte
						// 65 = 0x01 with byte 64 = 0x12 copies bytes 68 to 75.
						if(msg[65] == 0x01){
							from = (msg[64] == 0x21) ? 72 : 68;
						}else if(msg[65] == 0x02){
							from = 76;
						}else if(msg[65] == 0x11){
							if(msg[64] == 0x21)
								from = 72;
							else if(msg[64] == 0x22)
								from = 68;
							else
								from = 76;
						}else if(msg[65] == 0x12){
							if(msg[64] == 0x21 || msg[64] == 0x25)
								from = 80;
							else if(msg[64] == 0x22)
								from = 76;
							else
								from = 84;
						}
						for(int i=0; i<8; i++)
							oms.writeCChar(from < 0 ? 0 : msg[from+i]);
					}
					break;
				case 2:
					// Operation 2 is skipped only when the 2-byte field at 56 is zero and bytes
					// 54/55 are not 2/1; with that field zero and bytes 2/1 it still notifies.
					if(Tool.getInt(msg, 56, 2) == 0 && (msg[54] != 2 || msg[55] != 1))
						break;
					rc = true;
					oms.writeCChar(0);
					oms.writeCChar(0);
					oms.writeCChar(msg[54]);
					oms.writeCChar(msg[55]);
					oms.writeCLong(0);
					oms.writeCLong(0);
					break;
				case 8:
					// Operation 8 notifies unless byte 52 is excluded. Codes 0x02, 0x03, 0x11,
					// 0x13, 0x21 and 0x82 never notify; 0x14 does not with byte 56 equal to 0 or
					// 2; 0x84 does not with byte 56 equal to 0x21, 0x11, 0x12 or 0x02; 0x87
					// notifies only with byte 56 equal to 4.
					if(msg[52] != 0x02 && msg[52] != 0x03 
						&& msg[52] != 0x11 && msg[52] != 0x13
						&& msg[52] != 0x21 && msg[52] != (byte)0x82
						&& (msg[52] != 0x14 || (msg[56] != 0 && msg[56] != 2))
						&& (msg[52] != (byte)0x84 || msg[56] != 0x21)
						&& (msg[52] != (byte)0x84 || (msg[56] != 0x11 && msg[56] != 0x12 && msg[56] != 0x02))
						&& (msg[52] != (byte)0x87 || msg[56] == 4)){
						rc = true;
						oms.writeCChar(0x07);
						oms.writeCChar(0);
						oms.writeCChar(msg[52]);
						oms.writeCChar(msg[56]);
						// For sub-code 0x14 with byte 56 equal to 1 or 3, the two 4-byte values at
						// offsets 60 and 64 go into the record; all other cases write zeros.
						if(msg[52] == 0x14 && (msg[56] == 0x01 || msg[56] == 0x03)){
							oms.writeCLong(Tool.getInt(msg, 60, 4));
							oms.writeCLong(Tool.getInt(msg, 64, 4));
						}else{
							oms.writeCLong(0);
							oms.writeCLong(0);
						}
					}
					break;
				case 18:
					rc = true;
					oms.writeCChar(0x01);
					oms.writeCChar(0);
					oms.writeCChar(msg[52]);
					oms.writeCChar( msg[53]);
					oms.writeCLong(0);
					oms.writeCLong(0);
					break;
				case 35:
					// Operation 35 notifies only when the 2-byte field at 56 is nonzero.
					if(Tool.getInt(msg, 56, 2) == 0)
						break;
					rc = true;
					oms.writeCChar(0x05);
					oms.writeCChar(0);
					oms.writeCChar(msg[52]);
					oms.writeCChar(msg[53]);
					oms.writeCLong(0);
					oms.writeCLong(0);
					break;
				case 36:
					// Operation 36 notifies when byte 56 is 0 or 5, or when it is 9 and byte 58 is
					// 1, 0x10, 0x11, 0x14 or 0x17.
					if(msg[56] != 0 && msg[56] !=5 
							&& (msg[56] != 9 || (msg[58] != 1 && msg[58] != 0x10 && msg[58] != 0x11 
													&& msg[58] != 0x14 && msg[58] != 0x17))) break;
					rc = true;
					oms.writeCChar(0x05);
					oms.writeCChar(0);
					oms.writeCChar(msg[52]);
					oms.writeCChar(msg[53]);
					oms.writeCChar(msg[56]);
					oms.writeCChar(msg[58]);
					oms.writeCChar(0);
					oms.writeCChar(0);
					oms.writeCLong(0);
					break;
				case 51:
				case 52:
				case 55:
					rc = true;
					oms.writeCChar(0x02);
					oms.writeCChar(0);
					oms.writeCLong(Tool.getLong(msg, 52, 4));
					oms.writeCInt(0);
					oms.writeCLong(0);
					break;
				case 53:
					rc = true;
					oms.writeCChar(0x05);
					oms.writeCChar(0);
					oms.writeCChar(msg[52]);
					oms.writeCChar(msg[53]);
					oms.writeCLong(0);
					oms.writeCLong(0);
					break;
				case 66:
					rc = true;
					oms.writeCChar(0x03);
					oms.writeCChar(0);
					oms.writeCLong(Tool.getLong(msg, 52, 4));
					oms.writeCInt(0);
					oms.writeCLong(0);
					break;
				case 82:
				case 83:
					rc = true;
					oms.writeCChar(0x04);
					oms.writeCChar(0);
					oms.writeCChar(msg[52]);
					// Only the low four bits of byte 53 are kept.
					oms.writeCChar(msg[53]&0x0f);
					oms.writeCChar(msg[54]);
					oms.writeCChar(0);
					oms.writeCInt(0);
					oms.writeCLong(0);
					break;
				case 99:
				case 100:
				case 101:
				case 102:
					rc = true;
					oms.writeCChar(2);
					oms.writeCChar(0);
					oms.writeCLong(Tool.getLong(msg, 52, 4));
					oms.writeCInt(2);
					oms.writeCLong(0);
					break;
				case 138:
					rc = true;
					oms.writeCChar(11);
					oms.writeCChar(0);
					oms.writeCChar(msg[52]);
					oms.writeCChar(msg[53]);
					oms.writeCLong(0);
					oms.writeCLong(0);
					break;
				default:
					// Unlisted codes leave rc false, so the copy from bs below is never reached.
					bs = null;
			}
			// The operation code, plus byte 60 for operation 35, is written after the record
			// fields; only the first 16 bytes of the stream are kept.
			if(this.out != null){
				oms.writeCInt(op);
				if(op == 35)
					oms.writeCInt(msg[60]);
				else
					oms.writeCInt(0);
			}
			if(rc){
				notifyUpdateData = new byte[16];
				System.arraycopy(bs.toByteArray(), 0, notifyUpdateData, 0, 16);
			}
		}catch(IOException e){
			log.debug(e);
		}
		return rc;
	}
	
	/**
	 * Denies guests operations 6, 8, 18, 51, 52, 53, 55, 66, 82, 83 and 99 to 102. Operations 2
	 * and 35 are allowed only while the 2-byte field at 56 is zero, and every other code is
	 * allowed.
	 */
	private boolean isGuestPermit(byte[] msg){
		boolean rc = true;
		int op = Tool.getInt(msg, 50, 2);
		switch(op){
			case 2:
				if(Tool.getInt(msg, 56, 2) == 0)
					break;
				rc = false;
				break;
			case 6:
			case 8:
			case 18:
				rc = false;
				break;
			case 35:
			case 53:
				if(op == 35 && Tool.getInt(msg, 56, 2) == 0)
					break;
				rc = false;
				break;
			case 51:
			case 52:
			case 55:
			case 99:
			case 100:
			case 101:
			case 102:
				rc = false;
				break;
			case 66:
				rc = false;
				break;
			case 82:
			case 83:
				rc = false;
				break;
		}
		return rc;
	}
	
	/**
	 * Needs login and a passed password. The 12-byte name at offset 40 is trimmed before use;
	 * start position and length come from the values read with 4096 and 8192.
	 */
	private int handleReadFile(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isPWOK){
			rc= 0x015a;
			return rc;
		}
		byte[] fileName = new byte[12];
		System.arraycopy(inMsg.msg, 40, fileName, 0, 12);
		int startPos = inMsg.getValue(4096);
		// One-element arrays act as output parameters, so readFile can report the length and file
		// size used in the reply.
		int[] dataLen = new int[1];
		long[] fileSize = new long[1];
		dataLen[0] = inMsg.getValue(8192);
		byte[] data = server.readFile((new String(fileName)).trim(), startPos, dataLen, fileSize);
		if(data == null){
			rc = 0x0166;
			return rc;
		}
		outMsgBytes = MessageMgr.createReadFileMsg(inMsg, data, dataLen[0],	fileSize[0]);
		return rc;
	}
	
	/**
	 * Data starts at offset 64 and its length comes from the value read with 8192; byte 60 selects
	 * append or overwrite. Any failure from writeFile is reported as 0x0166.
	 */
	private int handleWriteFile(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isPWOK){
			rc = 0x015a;
			return rc;
		}
		byte[] fileName = new byte[12];
		System.arraycopy(inMsg.msg, 40, fileName, 0, 12);
		int startPos = inMsg.getValue(4096);
		int dataLen = inMsg.getValue(8192);
		byte[] data = new byte[dataLen];
		System.arraycopy(inMsg.msg, 64, data, 0, data.length);
		int append_or_overwrite = Tool.getInt(inMsg.msg, 60, 1);
		rc = server.writeFile((new String(fileName)).trim(), startPos, dataLen, data, append_or_overwrite);
		if(rc != 0x015e){
			rc = 0x0166;
			return rc;
		}
		outMsgBytes = MessageMgr.createWriteFileMsg(inMsg);		
		return rc;
	}
	
	/**
	 * Variable-length name: its length is the 2-byte field at 40 and its bytes start at 52, so a
	 * length of 8 reads bytes 52 to 59. Start and length are 4-byte fields at 44 and 48.
	 */
	private int handleReadFileExt(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isPWOK){
			rc= 0x015a;
			return rc;
		}
		String fname = new String(inMsg.msg, 52, Tool.getInt(inMsg.msg, 40, 2));
		int startPos = Tool.getInt(inMsg.msg, 44, 4);
		int[] dataLen = new int[1];
		long[] fileSize = new long[1];
		dataLen[0] = Tool.getInt(inMsg.msg, 48, 4);
		byte[] data = server.readFile(fname, startPos, dataLen, fileSize);
		if(data == null){
			rc = 0x0166;
			return rc;
		}
		outMsgBytes = MessageMgr.createReadFileMsg(inMsg, data, dataLen[0],	fileSize[0]);
		return rc;
	}
	
	private int handleWriteFileExt(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isPWOK){
			rc = 0x015a;
			return rc;
		}
		int flen = Tool.getInt(inMsg.msg, 40, 2);
		// Here the name starts at offset 58 and the data follows right after it; with a 10-byte
		// name the data starts at 68.
		String fname = new String(inMsg.msg, 58, flen);
		int startPos = Tool.getInt(inMsg.msg, 44, 4);
		int dataLen = Tool.getInt(inMsg.msg, 48, 4);
		byte[] data = new byte[dataLen];
		System.arraycopy(inMsg.msg, 58+flen, data, 0, data.length);
		int append_or_overwrite = Tool.getInt(inMsg.msg, 52, 1);
		rc = server.writeFile(fname, startPos, dataLen, data, append_or_overwrite);
		if(rc != 0x015e){
			rc = 0x0166;
			return rc;
		}
		outMsgBytes = MessageMgr.createWriteFileMsg(inMsg);		
		return rc;
	}
	
	/**
	 * Serves events either from the VDS event manager (clientID 7, no serial) or from the device's
	 * own manager. In primary mode the raw request is forwarded to the agent instead.
	 */
	private int handleGetEvent() {
		int rc = 0x015e;
		if (!isLogin) {
			rc = 0x0161;
			return rc;
		}
		if(clientID == 7){
			long[] index = new long[1];
			int outSize = inMsg.getValue(16);
			// As many events as fit after 8 bytes of the reply size: a size of 8 + 3 × EVT_LEN
			// gives 3.
			int count = (outSize -8)/EvtMgr.EVT_LEN;
			long sIndex = inMsg.getValueL(1024);
			byte[] events = server.agent.vdsEvtMgr.passEvents(sIndex, count, index);
			outMsgBytes = MessageMgr.createGetEventMsg(inMsg, events, index, 0);
		}else{
			int serialNum = inMsg.getValue(512);
			if(!server.isGoodDeviceId(serialNum)){
				rc = 0x015d;
				return rc;
			}
			if(this.getEvtFromPrimary){
				return passAgentThru(inMsg, serialNum);
			}
			long[] index = new long[1];
			int outSize = inMsg.getValue(16);
			int count = (outSize -8)/EvtMgr.EVT_LEN;
			long sIndex = inMsg.getValueL(1024);
			int controllerIndex = server.getControllerIndexBySn(serialNum);
			EvtMgr evtMgr = Agent.evtMgr[controllerIndex];
			// A missing or inactive manager for the controller gives 0x0163.
			if(evtMgr == null || !Agent.active[controllerIndex]){
				log.debug("sn:"+serialNum+" EvtMgr not ready");
				rc = 0x0163;
				return rc;
			}
			byte[] events = evtMgr.passEvents(sIndex, count, index, this.proMaj, this.proMin);
			outMsgBytes = MessageMgr.createGetEventMsg(inMsg, events, index, serialNum);
		}
		return rc;
	}
	
	/**
	 * Moves this session's acknowledgement index for one device forward. Only clientID 3 may do
	 * this (else 0x0160), and the device must have an event manager (else 0x016a).
	 */
	private int handleNotificationAck(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		if(!server.isGoodDeviceId(serialNum)){
		    rc = 0x015d;
		    return rc;
		}
		if(clientID != 0x03){
		    rc = 0x0160;
		    return rc;
		}
		EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
		if(evtMgr == null){
			log.debug("agent_not_in_active_mode 3");
            rc = 0x016a;
            return rc;
		}
		int controllerIndex = server.getControllerIndexBySn(serialNum);
		long npcIndex = inMsg.getValueL(16384);
		// The acknowledgement must lie between the previous one and the newest event: with
		// previous 10 and agentIndex 15, 12 is accepted while 9 or 16 gives 0x0165.
		if(npcIndex > evtMgr.agentIndex || npcIndex < ackIndex[controllerIndex]){                    
            rc = 0x0165;
            return rc;
		}    
		ackIndex[controllerIndex] = npcIndex;
		outMsgBytes = MessageMgr.createNotificationAckMsg(inMsg,
				ackIndex[controllerIndex], serialNum);
		return rc;
	}
	
	/**
	 * Switches the session to primary mode and registers for the device's events, then forwards
	 * the request to the agent. Support for agent data is checked before the device id.
	 */
	private int handleRegister_primary(){
		int rc = 0x015e;
		if (!isLogin){
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
		if(evtMgr == null || !evtMgr.support_agent_data){
			rc = 0x015c;
			return rc;
		}
		if(!server.isGoodDeviceId(serialNum)){
			rc = 0x015d;
			return rc;
		}
		this.getEvtFromPrimary = true;
		server.registerEvents(this, serialNum);
		// Writes 8 into the 2-byte field at offset 4 of the received message before forwarding it.
		Tool.setValue(inMsg.msg, 8, 4, 2);
		return passAgentThru(inMsg, serialNum);
	}
	
	/**
	 * Forwards the raw message to the agent, retrying every 6 seconds while the socket is open;
	 * -30 or -28 gives 0x0163. On success the agent's answer is the reply unchanged.
	 */
	private int passAgentThru(Message inMsg, int serialNum){
		int[] rsp = new int[1];
		byte[] passOut = null;
		int rc = 0x015e;
		while (!so.isClosed()) {
			passOut = server.AgentPassThru(inMsg.msg, serialNum, rsp, 0);
			if(passOut != null)
				break;
			if(rsp[0] == -30 || rsp[0] == -28){
				rc = 0x0163;
				return rc;
			}
			log.debug("agent no response, in retry block until connection broken");
			try {
				Thread.sleep(6000);
			} catch (Exception ex) {
			}
		}
		// Null here means the socket closed during retries.
		if(passOut == null)
			rc = 0x016a;
		outMsgBytes = passOut;
		return rc;
	}

	/**
	 * Registers this session for event notifications in one of three ways: VDS events for clientID
	 * 7, every live controller for serial -1, or one device. Each way replies with event and
	 * acknowledgement indexes.
	 */
	private int handleRegister() {
		int rc = 0x015e;
		if (!isLogin) {
			rc = 0x0161;
			return rc;
		}
		if (clientID == 7) {
			outMsgBytes = MessageMgr.createRegisterMsg(inMsg, server.agent.vdsEvtMgr.agentIndex, 0L,
					server.agent.vdsEvtMgr.agentSIndex, server.agent.vdsEvtMgr.agentLogIndex, 0);
			server.registerEvents(this, 0);
		} else {
			int serialNum = inMsg.getValue(512);
			// Masking an int with 0xffffffff leaves it unchanged, so this matches only serial -1,
			// all bits set.
			if ((serialNum & 0xffffffff) == 0xffffffff ) {
				Vector indexs = new Vector();
				int[] aliveIndex = Agent.getAliveControllerIndex();
				for(int i=0; i<aliveIndex.length; i++){
					// Each 24-byte record holds serial, agentIndex, ackIndex, agentSIndex and
					// agentLogIndex at offsets 0, 4, 8, 12 and 16; the last 4 bytes stay zero.
					byte[] index = new byte[24];
					EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
					server.registerEvents(this, evtMgr.serialNum);
					Tool.setValue(index, evtMgr.serialNum, 0, 4);
					Tool.setValue(index, evtMgr.agentIndex, 4, 4);
					Tool.setValue(index, ackIndex[aliveIndex[i]], 8, 4);
					Tool.setValue(index, evtMgr.agentSIndex, 12, 4);
					Tool.setValue(index, evtMgr.agentLogIndex, 16, 4);
					indexs.addElement(index);
				}
				outMsgBytes = MessageMgr.createRegisterMsg(inMsg, indexs);
			} else {
				if (!server.isGoodDeviceId(serialNum)) {
					rc = 0x015d;
					return rc;
				}
				EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
				int controllerIndex = server.getControllerIndexBySn(serialNum);
				outMsgBytes = MessageMgr.createRegisterMsg(inMsg,
						evtMgr.agentIndex, ackIndex[controllerIndex],
						evtMgr.agentSIndex, evtMgr.agentLogIndex, serialNum);
				server.registerEvents(this, serialNum);
			}
		}
		return rc;
	}
	
	/**
	 * Registers for every live controller; each 12-byte record holds serial, acknowledged index,
	 * then agentIndex, an order that differs from handleRegister's records.
	 */
	private int handleNewRegister(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		Vector indexs = new Vector();
		int[] aliveIndex = Agent.getAliveControllerIndex();
		for(int i=0; i<aliveIndex.length; i++){
			byte[] index = new byte[12];
			EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
			server.registerEvents(this, evtMgr.serialNum);
			Tool.setValue(index, evtMgr.serialNum, 0, 4);
			Tool.setValue(index, ackIndex[aliveIndex[i]], 4, 4);
			Tool.setValue(index, evtMgr.agentIndex, 8, 4);
			indexs.addElement(index);
		}
		outMsgBytes = MessageMgr.createNewRegisterMsg(inMsg, indexs);
		return rc;
	}
	
	/**
	 * Unregisters every live controller and also leaves primary mode, which handleUnRegister does
	 * not.
	 */
	private int handleNewUnRegister(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		Vector indexs = new Vector();
		int[] aliveIndex = Agent.getAliveControllerIndex();
		for(int i=0; i<aliveIndex.length; i++){
			byte[] index = new byte[4];
			EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
			server.unRegisterEvents(this, evtMgr.serialNum);
			Tool.setValue(index, evtMgr.serialNum, 0, 4);
			indexs.addElement(index);
		}
		this.getEvtFromPrimary=false;
		outMsgBytes = MessageMgr.createNewUnRegisterMsg(inMsg, indexs);
		return rc;
	}

	private int handleUnRegister() {
		int rc = 0x015e;
		if (!isLogin) {
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		// As in handleRegister, the mask matches only serial -1, meaning all live controllers.
		if ((serialNum & 0xffffffffl) == 0xffffffffl) {
			Vector indexs = new Vector();
			int[] aliveIndex = Agent.getAliveControllerIndex();
			for(int i=0; i<aliveIndex.length; i++){
				byte[] index = new byte[4];
				EvtMgr evtMgr = Agent.evtMgr[aliveIndex[i]];
				server.unRegisterEvents(this, evtMgr.serialNum);
				Tool.setValue(index, evtMgr.serialNum, 0, 4);
				indexs.addElement(index);
			}
			outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg, indexs);
		} else {
			if (!server.isGoodDeviceId(serialNum)) {
				rc = 0x015d;
				return rc;
			}
			outMsgBytes = MessageMgr.createUnRegisterMsg(inMsg, serialNum);
			server.unRegisterEvents(this, serialNum);
		}
		return rc;
	}

	/**
	 * Checks a device password without taking a lock; any checkPW failure is reported as 0x0159.
	 * Success sets isPWOK and ends guest mode.
	 */
	private int handleAuthenticate(){
		int rc = 0x015e;
		if (!isLogin) {
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		if(!server.isGoodDeviceId(serialNum)){
			rc = 0x015d;
			return rc;
		}
		int len = inMsg.getValue(2048);
		byte[] pwd = new byte[len];
		int pwIndex = Tool.getInt(inMsg.msg, 44, 4);
		System.arraycopy(inMsg.msg, 52, pwd, 0, len);
		if(server.checkPW(pwd, serialNum, pwIndex) != 0x015e){
			rc = 0x0159;
			return rc;
		}
		isPWOK = true;
		asGuest = false;
		outMsgBytes = MessageMgr.createAuthenticateMsg(inMsg, serialNum);
		return rc;
	}
	
	/**
	 * Password length is byte 40 and the bytes follow from offset 41; a match with the stored
	 * agent password unlocks the configuration commands for this session.
	 */
	private int handleAgentAuthenticate(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		int len = inMsg.msg[40];
		byte[] pwd = new byte[len];
		System.arraycopy(inMsg.msg, 41, pwd, 0, len);
		if(!AgentProperty.getValue(AgentProperty.AGENT_PASSWD).equals(new String(pwd))){
			rc = 0x0159;
			return rc;
		}
		isAgentAuthenticate = true;
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return rc;
	}
	
	/**
	 * Requires prior agent authentication; stores the new agent password, using the same
	 * length-at-40 and bytes-from-41 layout.
	 */
	private int handleAgentSetPWD(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isAgentAuthenticate){
			rc = 0x0172; 
			return rc;
		}
		int len = inMsg.msg[40];
		byte[] pwd = new byte[len];
		System.arraycopy(inMsg.msg, 41, pwd, 0, len);
		AgentProperty.setValue(AgentProperty.AGENT_PASSWD, new String(pwd));
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return rc;
	}

	/**
	 * Reports the device's event indexes locally with the register reply format, or forwards to
	 * the agent in primary mode; a missing or inactive manager gives 0x0163.
	 */
	private int handleGetEventIdx(){
		int rc = 0x015e;
		if (!isLogin) {
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		if(!server.isGoodDeviceId(serialNum)){
			rc = 0x015d;
			return rc;
		}
		if(this.getEvtFromPrimary){
			return passAgentThru(inMsg, serialNum);
		}
		int controllerIndex = server.getControllerIndexBySn(serialNum);
		EvtMgr evtMgr = Agent.evtMgr[controllerIndex];
		if(evtMgr != null && Agent.active[controllerIndex]){
			outMsgBytes = MessageMgr.createRegisterMsg(inMsg,
					evtMgr.agentIndex, ackIndex[controllerIndex],
					evtMgr.agentSIndex, evtMgr.agentLogIndex, serialNum);
		}else{
			rc = 0x0163;
			return rc;
		}
		return rc;
	}
	
	/**
	 * Requires a passed password; clears the device's event log locally, or forwards the request
	 * in primary mode.
	 */
	private int handleClearLog(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		if(!server.isGoodDeviceId(serialNum)){
			rc = 0x015d;
			return rc;
		}
		if(!this.isPWOK){
			rc = 0x015a;
			return rc;
		}
		if(this.getEvtFromPrimary){
			return passAgentThru(inMsg, serialNum);
		}
		EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
		long sIndex = inMsg.getValueL(1024);
		// Start index 0 is always accepted; otherwise it must be above agentLogIndex and at most
		// agentIndex. With agentLogIndex 100 and agentIndex 150, 101 to 150 pass while 100 or 151
		// give 0x0165.
		if(sIndex != 0 && (sIndex<=evtMgr.agentLogIndex || sIndex>evtMgr.agentIndex)){
			rc = 0x0165;
			return rc;
		}
		evtMgr.clearLog(sIndex);
		outMsgBytes = MessageMgr.createClearLogMsg(inMsg,
                evtMgr.agentIndex, sIndex, serialNum);
		// Other clients are told about the clear at once, not through the deferred notifyUpdate
		// path.
		sendEventClearUpdate(sIndex, serialNum);
		return rc;
	}
	
	/**
	 * Requires agent authentication. Accepts 1 or 2 in the 2-byte field at offset 40 and sets
	 * shutdown; other values reset shutdownop and give 0x015c.
	 */
	private int handleResetShutdown(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isAgentAuthenticate){
			rc = 0x0172;
			return rc;
		}
		shutdownop = Tool.getInt(inMsg.msg, 40, 2);
		if(shutdownop == 1 || shutdownop == 2)
			shutdown = true;
		else{
			shutdownop = 0;
			rc = 0x015c;
			return rc;
		}
		// The reply is written by run before the loop sees shutdown, so the client gets its answer
		// before the connections close.
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return rc;
	}
	
	/**
	 * Bit 0 of byte 40 turns the agent's SSL setting on or off; other bits are ignored.
	 */
	private int handleSSL(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isAgentAuthenticate){
			rc = 0x0172;
			return rc;
		}
		if(((Tool.getInt(inMsg.msg, 40, 1)) & 0x01) == 1)
			AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE,true);
		else
			AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE,false);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return rc;
	}
	
	/**
	 * Stores the 2-byte field at offset 40 as the agent's default port.
	 */
	private int handlePort(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isAgentAuthenticate){
			rc = 0x0172;
			return rc;
		}
		AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT,(Tool.getInt(inMsg.msg, 40, 2)));
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return rc;
	}
		
	/**
	 * Stores the auto-discovery listen address and port. From protocol 4 on, the address length is
	 * at 40, the address at 44 and the port at 60; older clients send a 4-byte address at 40 and
	 * the port at 44.
	 */
	private int handleAutoDiscovery(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isAgentAuthenticate){
			rc = 0x0172;
			return rc;
		}
		String ips = "";
        int port = 0;
        byte ip[];
        if(this.proMaj >= 4){
        	int len = Tool.getInt(inMsg.msg, 40, 2);
            ip = new byte[len];
            System.arraycopy(inMsg.msg, 44, ip, 0, len);
            port = Tool.getInt(inMsg.msg, 60, 2);
        }else{
            ip = new byte[4];
            System.arraycopy(inMsg.msg, 40, ip, 0, 4);
            port = Tool.getInt(inMsg.msg, 44, 2);
        }
        try{
        	// InetAddress.getByAddress accepts only 4- or 16-byte addresses; any other length
        	// throws and gives 0x0165 with nothing stored.
        	ips = InetAddress.getByAddress(ip).getHostAddress();
        }catch(Exception e){
        	log.debug("", e);
        	rc = 0x0165;
        	return rc;
        }
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, ips);
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT,port);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return rc;
	}

	/**
	 * Sets the event pull period for one device, or for the agent default when the serial is 0. A
	 * period of 0 for a device restores the current default.
	 */
	private int handlePullPeriod(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isAgentAuthenticate){
			rc = 0x0172;
			return rc;
		}
		int serialNum = inMsg.getValue(512);
		int pull = Tool.getInt(inMsg.msg, 44, 2);
		if(serialNum != 0){
			if(!server.isGoodDeviceId(serialNum)){
				rc = 0x015d;
				return rc;
			}
			EvtMgr evtMgr = server.getEvtMgrBySn(serialNum);
			if(pull == 0)
				evtMgr.pullPeriod = Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME));
			else
				evtMgr.pullPeriod = pull;
		}else
			AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME,pull);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return rc;
	}
	
	/**
	 * Replies with the agent configuration for all event managers and the live controller count,
	 * in the layout of the session's protocol version.
	 */
	private int handleGetConfigInfor(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		outMsgBytes = MessageMgr.createAgentGetConfigMsg(inMsg, Agent.evtMgr, Agent.getAliveCountOfController(), proMaj, proMin);
		return rc;
	}

	/**
	 * Looks up one host SCSI device by path, id and lun (bytes 40 to 42), loading the device list
	 * first if it is empty; no match gives 0x0165.
	 */
	private int handleGetHostDeviceInfor(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(scsiDevices.size() == 0)
			this.getHostSCSIDeviceList();
		int path = Tool.getInt(inMsg.msg, 40, 1);
		int id = Tool.getInt(inMsg.msg, 41, 1);
		int lun = Tool.getInt(inMsg.msg, 42, 1);
		SCSIDevice dev = null;
		if((dev = getHostSCSIDevice(path, id, lun)) == null){
			rc = 0x0165;
			return rc;
		}
		outMsgBytes = MessageMgr.createAgentGetHostDeviceInfor(inMsg, dev);
		return rc;
	}
	
	/**
	 * Appends to the cached list without clearing it; handleGetHostDeviceList clears it first to
	 * avoid duplicates.
	 */
	public void getHostSCSIDeviceList(){
		scsiDevices.addAll(server.getHostSCSIDevice());
	}
	
	/**
	 * Returns the first cached device matching all three coordinates, or null.
	 */
	public SCSIDevice getHostSCSIDevice(int path, int id, int lun){
		SCSIDevice rc = null;
		Iterator i = scsiDevices.iterator();
		while(i.hasNext()){
			SCSIDevice dev = (SCSIDevice)i.next();
			if(dev.path == path && dev.id == id && dev.lun == lun ){
				rc = dev;
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Refreshes the cached host device list and replies with all of its entries.
	 */
	private int handleGetHostDeviceList(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		scsiDevices.clear();
		this.getHostSCSIDeviceList();
		outMsgBytes = MessageMgr.createAgentGetHostDeviceList(inMsg, scsiDevices);
		return rc;
	}
	
	/**
	 * Saves several agent settings from one message: the SSL bit from byte 40, the port from
	 * offset 42, then listen address, listen port and pull period in a version-dependent layout.
	 */
	private int handleSaveConfigInfor(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		if(!isAgentAuthenticate){
			rc = 0x0172;
			return rc;
		}
		if(((Tool.getInt(inMsg.msg, 40, 1)) & 0x01) == 1)
			AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE,true);
		else
			AgentProperty.setValue(AgentProperty.AGENT_SSLENABLE, false);
		// SSL and port are stored before the address is checked, so a bad address length returns
		// 0x0165 with those two already changed.
		AgentProperty.setValue(AgentProperty.AGENT_DEFAULTPORT, (Tool.getInt(inMsg.msg, 42, 2)));
		String ips = "";
        int port, pull;
        byte ip[];
        if(this.proMaj >= 4){
        	int len = Tool.getInt(inMsg.msg, 44, 2);
            ip = new byte[len];
            System.arraycopy(inMsg.msg, 48, ip, 0, len);
            port = Tool.getInt(inMsg.msg, 64, 2);
            pull = Tool.getInt(inMsg.msg, 66, 2);
        }else{
            ip = new byte[4];
            System.arraycopy(inMsg.msg, 44, ip, 0, 4);
            port = Tool.getInt(inMsg.msg, 48, 2);
            pull = Tool.getInt(inMsg.msg, 50, 2);
        }
        try{
        	ips = InetAddress.getByAddress(ip).getHostAddress();
        }catch(Exception e){
        	log.debug("", e);
        	rc = 0x0165;
        	return rc;
        }
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENIP, ips);
        AgentProperty.setValue(AgentProperty.AGENT_AUTOLISTENPORT,port);
        AgentProperty.setValue(AgentProperty.AGENT_DEFAULTEVTPULLTIME,pull);
        outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return rc;
	}
	
	/**
	 * Key length is byte 40 and the key bytes follow from offset 44. They are reversed before
	 * being read as a BigInteger and RSA-decrypted, and the result must equal the peer's IPv4
	 * address read as a 4-byte number.
	 */
	private int handleProxyKeyAuthenticate(){
		int rc = 0x015e;
		if(!isLogin){
			rc = 0x0161;
			return rc;
		}
		byte[] key = new byte[Tool.getInt(inMsg.msg, 40, 1)];
		System.arraycopy(inMsg.msg, 44, key, 0, key.length);
		BigInteger deckey = server.rsa.decrypt(new BigInteger(Tool.reverse(key)));
		byte[] ip = so.getInetAddress().getAddress();
		BigInteger value = new BigInteger(String.valueOf(Tool.getLong(ip, 0, 4)));
		if(!deckey.equals(value)){
			rc = 0x0159;
			isAgentAuthenticate = false;
			isProxyAuthenticate = false;
			return rc;
		}
		isAgentAuthenticate = true;
		// Agent authentication follows from any matching key; proxy authentication only when the
		// login clientID was 8.
		isProxyAuthenticate = (clientID == 8);
		outMsgBytes = MessageMgr.createAgentSetConfigMsg(inMsg);
		return rc;
	}
	
	/**
	 * Directory name length is the 2-byte field at 40, the type is byte 40 + 2, and the name
	 * starts at 44; a null reply from the builder gives 0x0165.
	 */
	private int handleGetHostDirView(){
        int rc = 0x015e;
        if(!isLogin){
            rc = 0x0161;
            return rc;
        }
        int dirlen = Tool.getInt(inMsg.msg, 40, 2);
        int type = Tool.getInt(inMsg.msg, 42, 1);
        String dir = new String(Tool.getByte(inMsg.msg, 44, dirlen));
        outMsgBytes = MessageMgr.createAgentGetHostDirView(inMsg, dir, type);
        if(outMsgBytes == null)
            rc = 0x0165;
        return rc;
    }
	
	/**
	 * A null reply from the builder gives 0x0165.
	 */
	private int handleGetHostName(){
		int rc = 0x015e;
        if(!isLogin){
            rc = 0x0161;
            return rc;
        }
        outMsgBytes = MessageMgr.createAgentGetHostName(inMsg);
        if(outMsgBytes == null)
            rc = 0x0165;
        return rc;
	}
	
	/**
	 * Returns success without building a reply, so run answers with an error message carrying
	 * 0x015e.
	 */
	private int handleEonPathCmd(){
		int rc = 0x015e;
		return rc;
	}
	
	
	/**
	 * True unless byte 4 of the buffer is 0xff.
	 */
	private boolean isGoodStatus(byte[] buf){
		boolean rc = (buf[4]&0xff) != 0xff;
		return rc;
	}
	
	/**
	 * Called at login; the resulting "ip:port" string is this session's lock-holder identity.
	 */
	private void setClientIP() {
		clientIP = so.getInetAddress().getHostAddress();
		clientPort = so.getPort();
	}
	
	/**
	 * Removes every lock entry whose holder string equals this session's "ip:port", leaving other
	 * clients' locks in place.
	 */
	private void releaseLocker(){
		Collection ips = server.Locker.values();
		// Iterating the values view and removing through it happens while holding the map's
		// monitor, so other sessions synchronizing on it cannot change it meanwhile.
		synchronized(server.Locker){
			Iterator i = ips.iterator();
			while(i.hasNext()){
				if((clientIP + ":" + clientPort).equals(i.next())){
					i.remove();
				}
			}
		}
	}
		
}
