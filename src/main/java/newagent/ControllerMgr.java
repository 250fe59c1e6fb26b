/*
 * Connects network clients to RAID controllers that are reached through handles from agent.nrc,
 * one handle per controller serial number. init opens each handle and builds an EvtMgr for it
 * through a series of pass-through queries. Every controller command then goes through the
 * synchronized NdPassThrough, which pads buffers to 4-byte multiples. On a non-timeout failure it
 * closes the handle, tells registered clients the controller is inactive and restarts scanning.
 * run accepts plain or TLS connections and starts a ClientHandler thread for each. Handlers
 * register per serial number in registeredController, or in registeredVds for clientID 7, and the
 * notify methods write messages to them and drop dead threads. Most methods lock this instance, so
 * a pass-through call delays notifications and other commands until it returns.
 */
package newagent;

import QuadeFen.OutputCdataStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import newagent.autodiscovery.AutoListener;

import org.apache.log4j.Logger;

import tool.Tool;

/**
 * The thread name decides which listener run opens, so serving both plain and TLS clients takes
 * two threads, one of them named "SSL".
 */
public class ControllerMgr implements Runnable {
    static Logger log = Logger.getLogger("agent_log");
    /**
     * Relative to the working directory; readFile, writeFile and isInDatPath resolve every client
     * file name under it.
     */
    String DATPATH = "dat";
    /**
     * Loaded through getClass().getResource, so a relative name resolves inside this class's
     * package on the classpath.
     */
    static String keystore="ift.ks";
    /**
     * Used in run both to open the keystore and to unlock its keys.
     */
    static char[] keystorepass="KEYSTORE_PASSWORD".toCharArray();
    /**
     * Set by run on the plain thread; closeAllConnection closes it, which ends the blocking
     * accept.
     */
    public ServerSocket sso = null;
    /**
     * Set by run on the "SSL" thread; stays null if no thread with that name ever ran.
     */
    public ServerSocket sslsso = null;
    boolean[] isLock;
    Agent agent;
    /**
     * Every ClientHandler created in run joins this group; activeCount and enumerate on it give
     * the connection count and the thread snapshots used by notifyReset, notifyLockHolderChange
     * and closeAllConnection.
     */
    ThreadGroup clientThreads = new ThreadGroup("Clients");

    /**
     * Maps an Integer serial number to a Vector of ClientHandler; the synchronized register,
     * unregister and notify methods are the code shown touching it.
     */
    Map registeredController = new HashMap();
    /**
     * Holds handlers with clientID 7, which get event notices that are not tied to a serial
     * number.
     */
    ArrayList registeredVds = new ArrayList();

    public AutoListener autoListener;
    public AutoListener udpListener;

    Map Locker = Collections.synchronizedMap(new HashMap());

    public RSA rsa=new RSA();
    /**
     * Set by pauseNRC; startNRC interrupts it to end a pause early.
     */
    Thread lock_nrcThread;

    public ControllerMgr(Agent agent) {
        this.agent = agent;
    }

    /**
     * Size in bytes of each record cut from the pullNotifyUpdate reply.
     */
    static int DATA_UPDATE_NOTIFY_LEN = 128;
    byte[] pullNotifyByts = new byte[] {
        (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };
    /**
     * Receives the NRC status for the notify pull; it is a shared field, which the synchronized
     * method keeps consistent.
     */
    int[] pullNotifyRsp = new int[1];

    /**
     * Sends the fixed request and requires a zero 2-byte status at offset 4 of the reply. The
     * 2-byte field at offset 8 gives the payload length, and the payload from offset 12 is cut
     * into 128-byte records. Example: a length of 384 gives 3 records copied from offsets 12, 140
     * and 268. It returns true on a zero status even when dataList is null. A null reply, nonzero
     * status or short reply (copy out of bounds, caught below) gives false.
     */
    public synchronized boolean pullNotifyUpdate(int serialNum,
                                                 ArrayList dataList) {
        boolean rc = false;
        try {
            log.debug(serialNum + ":" + "pulling dataUpdateNotify");
            byte[] out = NdPassThrough(pullNotifyByts, 800, serialNum,
                                       pullNotifyRsp, 0);
            if (out != null && Tool.getInt(out, 4, 2) == 0) {
                /* save all context */
                int count = Tool.getInt(out, 8, 2) / DATA_UPDATE_NOTIFY_LEN;
                log.debug("pullNotifyUpdate count:" + count);

                if (dataList != null) {
                    for (int i = 0; i < count; i++) {
                        byte[] bb = new byte[DATA_UPDATE_NOTIFY_LEN];
                        System.arraycopy(out, 12 + DATA_UPDATE_NOTIFY_LEN * i,
                                         bb, 0, bb.length);
                        dataList.add(bb);
                    }
                }
                /* support data update notify */
                rc = true;
            }
        } catch (Exception e) {
            log.debug("", e);
        }
        return rc;
    }

    /**
     * Holding this instance's lock keeps VDS commands from overlapping with controller
     * pass-through calls and notifications.
     */
    public synchronized byte[] sendVDSCmd(byte[] in, int insize) {
        Tool.printHexBytes(in, "ControllerMgr->VDS in:");
        byte[] rc = agent.vds.CmdHandler(in, insize);
        Tool.printHexBytes(rc, "ControllerMgr->VDS out:");
        return rc;
    }

    /**
     * Same serialisation as sendVDSCmd, but routed to the snapshot agent's handler.
     */
    public synchronized byte[] sendSnapshotCfgCmd(byte[] in, int insize) {
        Tool.printHexBytes(in, "ControllerMgr->SnapshotAgent in:");
        byte[] rc = agent.snapshotAgent.handle(in, insize);
        Tool.printHexBytes(rc, "ControllerMgr->SnapshotAgent out:");
        return rc;
    }

    /**
     * For each of the first numOfController slots it opens a handle. On success it builds an
     * EvtMgr using the default pull-time property and runs initEvtMgr. The VDS event manager is
     * wired first so it exists before any controller is queried.
     */
    public void init(int numOfController) {
        if (agent.isSupportVDS) {
            agent.vdsEvtMgr = new VdsEvtMgr(this);
            agent.vds.setEvtMgr(agent.vdsEvtMgr);
        }

        for (int i = 0; i < numOfController; i++) {
            /* open controller */
            agent.handler[i] = agent.nrc.NrcOpenComm(1, agent.controller[i], 0);
            log.debug(agent.controller[i] + ":open:" + agent.handler[i]);
            /* open controller successful */
            if (agent.handler[i] >= 0) {
                // This parseInt is outside the try, so a missing or non-numeric pull-time property
                // escapes init instead of being logged.
                agent.evtMgr[i] = new EvtMgr(this,
                        Integer.parseInt(AgentProperty.getValue(AgentProperty.
                        AGENT_DEFAULTEVTPULLTIME)),
                                             0, 2, agent.controller[i]);
                try {
                    initEvtMgr(agent.evtMgr[i], agent.controller[i],
                               agent.handler[i]);
                } catch (Exception e) {
                    // Undoing the open leaves a controller whose setup failed with handle -1,
                    // which NdPassThrough treats as unavailable.
                    agent.nrc.NrcCloseComm(agent.handler[i]);
                    agent.evtMgr[i] = null;
                    agent.handler[i] = -1;
                    log.debug("EvtMgr init failed");
                    log.debug("", e);
                }
            }
        }
    }

    /**
     * The "SSL" thread loads a JKS keystore, builds a TLS context from its key managers and
     * listens on the SSL port. Any other thread listens on the plain port. The loop then hands
     * each accepted socket to a new ClientHandler, flagged TLS when the listener is an
     * SSLServerSocket.
     */
    public void run() {
        Socket so = null;
        ServerSocket aso = null;
        try {
            if(Thread.currentThread().getName().equals("SSL")){
                KeyStore kks = KeyStore.getInstance("JKS");
                kks.load(this.getClass().getResource(keystore).openStream(),keystorepass);
                KeyManagerFactory kmf=KeyManagerFactory.getInstance("SunX509");
                kmf.init(kks,keystorepass);
                KeyStore tks = KeyStore.getInstance("JKS");
                tks.load(this.getClass().getResource(keystore).openStream(), keystorepass);
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                // Passing null trust managers makes JSSE use its installed default trust managers.
                sslcontext.init(kmf.getKeyManagers(),null,new SecureRandom());
                ServerSocketFactory ssf=sslcontext.getServerSocketFactory();

                sslsso=(SSLServerSocket)ssf.createServerSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_SSL_DEFAULTPORT)));
                aso=sslsso;
            }else{
                sso = new ServerSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
                aso=sso;
            }
            while (true) {
                /* accept connect */
                 if (Thread.currentThread().interrupted()) {
                	 return;
                 }
                 so = aso.accept();
                 ClientHandler client;
                 if(aso instanceof SSLServerSocket){
                	 client = new ClientHandler(so, this, this.clientThreads,true);
                 }
                 else{
                     client = new ClientHandler(so, this, this.clientThreads,false);
                 }
                 client.start();
                 // The one-second pause limits accepts to one per second; an interrupt during it
                 // throws InterruptedException and ends the loop below.
                 Thread.currentThread().sleep(1000);
            }
        } catch (BindException e) {
            log.debug("Socket Address has been occupied!", e);
            agent.stopJavaService(null);
        } catch (IOException e) {
            log.debug("", e);
        } catch (InterruptedException e) {
            log.debug("ConnectMgr Interrupt");
        } catch (Exception e) {
            log.debug("", e);
        }
    }


    /**
     * Asks nrc for the device count, sizes parallel arrays to it with 256 data bytes per device,
     * and lets NrcGetAllDeviceInfo fill them. It keeps only entries whose adapter number is within
     * 0 to 128 inclusive. A count of zero yields an empty list.
     */
    public synchronized ArrayList getHostSCSIDevice() {
        ArrayList rc = new ArrayList();
        int count = agent.nrc.NrcGetAllDeviceNo();
        int[] path = new int[count];
        int[] id = new int[count];
        int[] lun = new int[count];
        int[] adapterNo = new int[count];
        byte[][] data = new byte[count][256];

        agent.nrc.NrcGetAllDeviceInfo(path, id, lun, adapterNo, data);

        for (int i = 0; i < count; i++) {
            if (adapterNo[i] >= 0 && adapterNo[i] <= 128) {
                SCSIDevice dev = new SCSIDevice(path[i], id[i], lun[i],
                                                data[i]);
                rc.add(dev);
            }
        }

        return rc;
    }

    /**
     * Pause NRC
     *
     * @param sec seconds of pause interval
     */
    public synchronized void pauseNRC(final int sec) {
        // Each slot with a positive serial number has its handle closed and set to -1, so
        // NdPassThrough rejects commands for the whole pause.
        for (int i = 0; i < agent.numOfController; i++) {
            if (agent.controller[i] > 0) {
                int rc = agent.nrc.NrcCloseComm(agent.handler[i]);
                agent.handler[i] = -1;
                log.debug("pauseNRC->" + agent.controller[i] +
                          ":close handler rc:" + rc);

            }
        }

        // The bus is rescanned only after all handles are closed.
        agent.nrc.ScanScsiBus();

        // The helper holds the agent.nrc monitor for sec seconds, so any code that synchronizes on
        // agent.nrc waits. An interrupt from startNRC ends the sleep early. Either way the monitor
        // is released and agent.scanController is started.
        lock_nrcThread = new Thread() {
            public void run() {
                synchronized (agent.nrc) {
                    log.debug("pauseNRC in lock NRC timeout:" + sec);
                    try {
                        Thread.currentThread().sleep(sec * 1000);
                    } catch (InterruptedException ex) {
                    }
                    log.debug("pauseNRC out lock NRC");

                }
                agent.scanController.start();
            }
        };
        lock_nrcThread.start();
    }

    /**
     * Not synchronized, so it can run while pauseNRC's helper sleeps. It interrupts only the most
     * recent helper, and does nothing if none was started.
     */
    public void startNRC() {
        log.debug("startNRC");
        if (lock_nrcThread != null)
            lock_nrcThread.interrupt();
    }

    /**
     * Closes every configured handle, rescans the bus, waits 800 ms, then reopens the same slots.
     * EvtMgr objects are not rebuilt, and a failed reopen leaves a negative handle that
     * NdPassThrough rejects.
     */
    public synchronized void scanScsiBus() {
        for (int i = 0; i < agent.numOfController; i++) {
            if (agent.controller[i] > 0) {
                int rc = agent.nrc.NrcCloseComm(agent.handler[i]);
                agent.handler[i] = -1;
                log.debug("scanScsiBus->" + agent.controller[i] +
                          ":close handler rc:" + rc);
            }
        }

        agent.nrc.ScanScsiBus();
        try {
            Thread.currentThread().sleep(800);
        } catch (Exception e) {}


        for (int i = 0; i < agent.numOfController; i++) {
            if (agent.controller[i] > 0) {
                agent.handler[i] = agent.nrc.NrcOpenComm(1,
                        agent.controller[i], 0);
                log.debug("scanScsiBus->" + agent.controller[i] +
                          ":open handler:" + agent.handler[i]);
            }
        }
    }

    /**
     * Only handles greater than zero are closed, and the array entries keep their old values.
     */
    public synchronized void closeAllNRC() {
        for (int i = 0; i < agent.numOfController; i++) {
            if (agent.handler[i] > 0) {
                int rc = agent.nrc.NrcCloseComm(agent.handler[i]);
                log.debug(agent.controller[i] + ":close handler rc:" + rc);
            }
        }
    }

    /**
     * Builds a 60-byte page whose first two bytes mark it as agent file format, with the serial
     * number at offset 40. The CRC goes into the last four bytes, and the page is sent through
     * AgentPassThru. True only when the reply starts with the same two marker bytes.
     */
    public boolean testAgentPassThru(int serialNum) {
        byte[] testpage00 = new byte[60];
        int[] rsp = new int[1];
        testpage00[0] = (byte)0xFA; //file code
        testpage00[1] = (byte)0xAE; //snapshot code
        Tool.setValue(testpage00, 40, 2, 2);
        Tool.setValue(testpage00, 4, 4, 2);
        Tool.setValue(testpage00, 1, 12, 4);
        Tool.setValue(testpage00, 108, 16, 4);
        Tool.setValue(testpage00, 16, 20, 4);//Path page length
        Tool.setValue(testpage00, serialNum
                      , 40, 4);
        Tool.setValue(testpage00, 8, 44, 2);
        testpage00[48] = 0x00;
        testpage00[49] = 0x01;
        testpage00[50] = 0x01; //Controller pagecode
        testpage00[51] = 0x00;
        testpage00[52] = 0x00;
        testpage00[53] = 0x01; //Controller subpagecode
        testpage00[54] = 0x00;
        testpage00[55] = 0x00;
        // Must come after every field is set, because the checksum covers bytes 0 to 55.
        setCRC(testpage00);
        // With 108 at offset 16, AgentPassThru asks for 108 + 44 + 8 = 160 reply bytes.
        byte[] out=AgentPassThru(testpage00,serialNum,rsp,0);
        if (out != null &&
                out[0]==(byte)0xFA && out[1]==(byte)0xAE)
            return true;
        else
            return false;
    }

    /**
     * Prefixes the page with an 8-byte header whose bytes 2–3 hold 0xFFFE. The reply size is the
     * 4-byte field at offset 16 plus 44 plus 8. A field of 0 gives 52, which is raised to 308, and
     * anything above 4096 is capped at 4096. The first 8 reply bytes are stripped, and a null or
     * 8-byte-or-shorter reply gives null.
     */
    public synchronized byte[] AgentPassThru(byte[] in,int serialNum,int[] rsp,int wait){
        byte[] input=new byte[in.length+8];
        int outsize=Tool.getInt(in,16,4)+44+8;
        if(outsize ==52)
            outsize=outsize+256;
        else if(outsize > 4096)
            outsize=4096;
        Tool.setValue(input, 0xFFFE, 2, 2);
        System.arraycopy(in, 0, input, 8, in.length);
        byte[] out=NdPassThrough(input,outsize,serialNum,rsp,wait);
        if(out!=null&&out.length>8){
            byte[] rc=new byte[out.length-8];
            System.arraycopy(out,8,rc,0,rc.length);
            return rc;
        }
        else
            return null;

    }

    /**
     * calculate the page CRC32
     * pageData last 4 bytes are CRC32 which is reserved for setting crc chk
     */
    private void setCRC(byte[] msg) {
        // Writes the CRC32 of all bytes except the last four into those four, least significant
        // byte first. Example: checksum 0x11223344 is stored as 44 33 22 11. An array shorter than
        // four bytes throws.
        final int len = msg.length - 4;
        CRC32 crc = new CRC32();
        crc.update(msg, 0, len);
        long chk = crc.getValue();
        for (int i = 0; i < 4; i++) {
            msg[len + i] = (byte) (chk & 0x000000FF);
            chk >>= 8;
        }
    }

    /**
     * A waitTime of 0 becomes 600 before reaching NrcPassThru. The NRC status goes into nrcCode[0]
     * so callers such as retry can inspect it. An unknown serial number or a closed handle returns
     * null and leaves nrcCode untouched.
     */
    public synchronized byte[] NdPassThrough(byte[] in, int outsize, int
            serialNum, int[] nrcCode, int waitTime) {
        long time = System.currentTimeMillis();
        waitTime = (waitTime == 0) ? 600 : waitTime;
        int ns;

        // Rounds the reply buffer up to a multiple of 4: 30 becomes 32, and 32 stays 32.
        if ((ns = outsize % 4) > 0) {
            ns = outsize + (4 - ns);
        } else {
            ns = outsize;
        }

        byte[] out = new byte[ns];
        byte[] nin = null;

        // The request is copied into a zero-padded buffer only when its length is not a multiple
        // of 4; a 13-byte request is sent as 16 bytes.
        if ((ns = in.length % 4) > 0) {
            ns = in.length + (4 - ns);
            nin = new byte[ns];
            System.arraycopy(in, 0, nin, 0, in.length);
        } else {
            nin = in;
        }

        int controllerIndex = getControllerIndexBySn(serialNum);
        if (controllerIndex != -1 && agent.handler[controllerIndex] >= 0) {
            int retry = 0;
            int status = -1;
                Tool.printHexBytes(nin,"PassThru IN:    ");
                status = agent.nrc.NrcPassThru(agent.handler[controllerIndex],
                                               nin, nin.length, out, out.length,
                                               waitTime);
                Tool.printHexBytes(out,"PassThru OUT("+status+"):");
                nrcCode[0] = status;

                // Statuses -30 and -28 are treated as timeouts: the reply is discarded but the
                // handle stays open.
                if (status == -30 ||
                        status == -28) {
                    out = null;
                    log.debug("NRC Timeout");
                } else if (status != 0) {
                    int rc = agent.nrc.NrcCloseComm(agent.handler[
                            controllerIndex]);
                    log.debug(serialNum + ": NRC failed close handler:" + rc);
                    agent.handler[controllerIndex] = -1;
                    agent.fail_time[controllerIndex] = System.currentTimeMillis();
                    out = null;
                    // Calling this synchronized method while already holding the same monitor is
                    // allowed, because Java monitors are reentrant.
                    notifyAgentInit(serialNum, false);
                    agent.scanController.start();
                }

        } else {
            log.debug("ControllerMgr->NdPassThrough failed: handler < 0");
            out = null;
        }
        log.debug("ControllerMgr->NdPassThrough out cost:" +
                  (System.currentTimeMillis() - time));
        return out;
    }

    /**
     * Scans the full evtMgr array rather than numOfController entries and returns the first match,
     * or null.
     */
    public EvtMgr getEvtMgrBySn(int sn) {
        EvtMgr rc = null;
        for (int i = 0; i < agent.evtMgr.length; i++) {
            if (agent.evtMgr[i] != null && agent.evtMgr[i].serialNum == sn) {
                rc = agent.evtMgr[i];
                break;
            }
        }
        return rc;
    }

    /**
     * Returns the first of the numOfController slots whose serial number matches, or -1.
     */
    public int getControllerIndexBySn(int sn) {
        int rc = -1;
        for (int i = 0; i < agent.numOfController; i++) {
            if (agent.controller[i] == sn) {
                rc = i;
                break;
            }
        }
        return rc;
    }

    /**
     * Same search as getControllerIndexBySn, reduced to a boolean.
     */
    public boolean isGoodDeviceId(int sn) {
        boolean rc = false;
        for (int i = 0; i < agent.numOfController; i++) {
            if (sn == agent.controller[i]) {
                rc = true;
                break;
            }
        }

        return rc;
    }

    /**
     * Builds one message and writes it to each live client registered for this serial number,
     * except those with getEvtFromPrimary set. Dead threads are removed through the iterator,
     * which avoids a ConcurrentModificationException. A failed write is logged and the client is
     * kept.
     */
    public synchronized void notifyNewEvent(long curIndex, int serialNum) {
        Integer key = new Integer(serialNum);

        Vector clients = (Vector) registeredController.get(key);
        log.debug(serialNum + ":" + "Notify new events idx:" + curIndex);
        if (clients != null) {
            byte[] out = MessageMgr.createEventNotificationMsg(curIndex,
                    serialNum);
            ClientHandler client = null;
            for (Iterator ec = clients.iterator(); ec.hasNext(); ) {
                client = (ClientHandler) ec.next();
                if (client.isAlive()) {
                    if (client.getEvtFromPrimary) continue;
                    try {
                        client.out.write(out);
                        client.out.flush();
                        log.debug(serialNum + ":" + "Notify new events idx:" +
                                  curIndex + " to ip:" +
                                  client.so.getInetAddress().getHostAddress());
                    } catch (IOException e) {
                        log.debug("", e);
                    }
                } else {
                    ec.remove();
                }
            }
        }
    }
    /**
     * Only false is stored into agent.active here, and that store uses the controller index, so
     * the serial number must be a configured one when active is false. Unlike notifyNewEvent, the
     * message also goes to clients that take events from the primary.
     */
    public synchronized void notifyAgentInit(int serialNum, boolean active) {
        Integer key = new Integer(serialNum);
        int ctlrIndex = getControllerIndexBySn(serialNum);
        if(!active) agent.active[ctlrIndex] = active;
        log.debug(serialNum + ":" + "Notify notifyAgentInit active:" + active);
        Vector clients = (Vector) registeredController.get(key);
        if (clients != null) {
            byte[] out = MessageMgr.createActiveNotificationMsg(active,
                    serialNum);
            ClientHandler client = null;
            for (Iterator ec = clients.iterator(); ec.hasNext(); ) {
                client = (ClientHandler) ec.next();
                if (client.isAlive()) {

                    try {
                        client.out.write(out);
                        client.out.flush();

                    } catch (IOException e) {
                        log.debug("", e);
                    }
                } else {
                    ec.remove();
                }
            }
        }
    }

    /**
     * Closes the socket of each live client for this serial number and removes it from the list. A
     * client whose close throws stays in the list, because continue skips the removal. Dead
     * threads are simply removed.
     */
    public synchronized void closeClientsOnSn(int serialNum) {
        ClientHandler client;
        Vector clients = (Vector) registeredController.get(new Integer(
                serialNum));

        if (clients != null) {
            for (Iterator ec = clients.iterator(); ec.hasNext(); ) {
                client = (ClientHandler) ec.next();
                if (client.isAlive()) {
                    try {
                        client.so.close();
                    } catch (IOException e) {
                        log.debug("", e);
                        continue;
                    }
                }
                ec.remove();
            }
        }
    }

    /**
     * Sends to the VDS clients with serial number 0 in the message; it returns at once when none
     * are registered, and prunes dead threads as it goes.
     */
    public synchronized void notifyNewEvent(long curIndex) {
        if (registeredVds.size() == 0) return;

        byte[] out = MessageMgr.createEventNotificationMsg(curIndex, 0);
        ClientHandler client = null;
        for (Iterator ec = registeredVds.iterator(); ec.hasNext(); ) {
            client = (ClientHandler) ec.next();
            if (client.isAlive()) {

                try {
                    client.out.write(out);
                    client.out.flush();
                    log.debug("Vds Notify new events");
                } catch (IOException e) {
                    log.debug("", e);
                }
            } else {
                ec.remove();
            }
        }
    }
    /**
     * Snapshots the group's threads and looks for the first ClientHandler whose "ip:port" equals
     * oldLocker. It sends that client the change message, built for the client's protocol version.
     * The loop stops after that client whether or not the write succeeds. Null snapshot slots fail
     * the instanceof test and are skipped.
     */
    public synchronized void notifyLockHolderChange(String oldLocker,String newLocker,int serialNum){
        int count=clientThreads.activeCount();
        Thread ts[]=new Thread[count];
        clientThreads.enumerate(ts);
        for(int i=0;i<count;i++){
            if(ts[i] instanceof ClientHandler){
                ClientHandler client=(ClientHandler)ts[i];
                if(oldLocker.equals(client.clientIP+":"+client.clientPort)){
                    try{
                        byte[] out=MessageMgr.createLockHolderChangeMsg(newLocker,serialNum,client.proMaj,client.proMin);
                        client.out.write(out);
                        client.out.flush();
                        break;
                    }catch(IOException e){
                        log.debug("",e);
                        break;
                    }
                }
            }
        }
    }
    /**
     * clientID 7 goes into the VDS list regardless of serial number. Other clients go into a
     * per-serial Vector, created on first use. Registering the same client twice adds it only
     * once.
     */
    public synchronized void registerEvents(ClientHandler client, int
                                            serialNum) {

        if (client.clientID == 7) {
            if (!registeredVds.contains(client))
                registeredVds.add(client);
        } else {
            Integer key = new Integer(serialNum);
            Vector clients = (Vector) registeredController.get(key);

            if (clients == null) {
                clients = new Vector();
                registeredController.put(key, clients);
            }

            if (!clients.contains(client))
                clients.addElement(client);
        }
    }

    /**
     * Mirrors registerEvents; a serial number with no list returns at once, and an emptied Vector
     * stays in the map.
     */
    public synchronized void unRegisterEvents(ClientHandler client, int
            serialNum) {
        if (client.clientID == 7) {
            registeredVds.remove(client);
        } else {
            Integer key = new Integer(serialNum);
            Vector clients = (Vector) registeredController.get(key);

            if (clients == null) {
                return;
            }

            if (clients.contains(client)) {
                clients.remove(client);
            }
        }
    }

    /**
     * Queries run in a fixed order: clock tick period, controller and model name, slot assignment,
     * time information, data-update support and agent pass-through support. The thread is started
     * only at the end, once its fields are filled. A null reply to the tick, name or time query
     * throws IOException, which init handles by closing the handle. The slot query is optional.
     */
    public void initEvtMgr(EvtMgr evtMgr, int serialNum, int handler) throws
            Exception {
        byte[] out = null;
        int[] rsp = new int[1];
        byte[] in = new byte[8];
        /* Set InterValTime */
        in[0] = 0x00;
        in[1] = 0x01;
        Tool.setValue(in, 1, 2, 2);
        in[4] = 0x00;
        in[5] = 0x01;
        in[6] = 0x00;
        in[7] = 0x00;
        out = NdPassThrough(in, 136, serialNum, rsp, 0);
        if (out == null) {
            throw new IOException("PassThrough Error");
        }

        // The 4-byte value at offset 40 of the reply is decoded by getClockTickPeriod.
        evtMgr.setClockTickPeriod(getClockTickPeriod(Tool.getInt(out, 40, 4)));

        /* Get Controller Name */
        in[0] = 0x00;
        in[1] = 0x01;
        Tool.setValue(in, 1, 2, 2);
        in[4] = 0x00;
        in[5] = 0x00;
        in[6] = 0x01;
        in[7] = 0x08;

        out = NdPassThrough(in, 136, serialNum, rsp, 0);
        if (out == null) {
            throw new IOException("PassThrough Error");
        }
        // Name length and offset come from offsets 18 and 20, and the offset is counted from the
        // payload start at byte 12. A length of zero or less gives "N/A".
        int namelen = Tool.getInt(out, 18, 2);
        int nameoff = Tool.getInt(out, 20, 2);
        byte[] name = new byte[namelen];

        if (namelen <= 0) {
            evtMgr.controllerName = "N/A";
        } else {
            System.arraycopy(out, 12 + nameoff, name, 0, namelen);
            evtMgr.controllerName = new String(name);
        }

        /* Get OT(Module) Name */
        int modellen = Tool.getInt(out, 36, 2);
        int modeloff = Tool.getInt(out, 38, 2);

        byte[] model = new byte[modellen];

        System.arraycopy(out, 12 + modeloff, model, 0, modellen);
        evtMgr.modelName = new String(model);

       /*get if support slot_based_assign */
 
        in[0] = 0x00;
        in[1] = 0x01;
        Tool.setValue(in, 1, 2, 2);
        in[4] = 0x00;
        in[5] = 0x00;
        in[6] = 0x01;
        in[7] = 0x0A;
        
        out = NdPassThrough(in, 32, serialNum, rsp, 0);
        
        if(out != null&& Tool.getInt(out,4,2)==0){
        	// Bit 8 of the 4-byte value at offset 16 must be clear for slot-based assignment:
        	// 0x000 gives true, 0x100 gives false.
        	evtMgr.slot_based_assign =(Tool.getInt(out,16,4)>>8&1)==0;
        	log.debug("slot_based_assign:"+evtMgr.slot_based_assign);
        	
        	if(evtMgr.slot_based_assign){
        		in=new byte[4];
        		in[0] = 0x00;
                in[1] = 0x00;
                Tool.setValue(in, 0x29, 2, 2);
                // primary_in_slot is 1 when the top bit of the byte at offset 10 is set; a failed
                // query leaves the field unchanged.
                out = NdPassThrough(in, 0x1C, serialNum, rsp, 0);
                if(out != null && Tool.getInt(out,4,2)==0){
                	if((Tool.getInt(out,0xA,1)&0x80)==0x80)
                		evtMgr.primary_in_slot=1;
                	else
                		evtMgr.primary_in_slot=0;
                	log.debug("primary_in_slot:"+evtMgr.primary_in_slot);
                }

        	}
        	
        }
        
        in=new byte[4];
        in[0] = 0x00;
        in[1] = 0x00;
        Tool.setValue(in, 5, 2, 2);
        out = NdPassThrough(in, 24, serialNum, rsp, 0);
        if (out == null) {
            throw new IOException("PassThrough Error");
        }
        // The signed byte at offset 20 is sign-extended, so 0xF8 becomes a timezone of -8.
        long conInitTime = Tool.getLong(out, 8, 4);
        int timezone = out[20];
        evtMgr.setTimeInfor(conInitTime, timezone);
        // Also fills evtMgr.updatelist with any records the controller already has pending.
        evtMgr.support_data_update_notify = pullNotifyUpdate(evtMgr.serialNum,
                evtMgr.updatelist);
        log.debug("Controller sn:" + evtMgr.serialNum +
                  " support data update notify:" +
                  evtMgr.support_data_update_notify);
        
        evtMgr.support_agent_data = testAgentPassThru(evtMgr.serialNum);
        log.debug("Controller sn:" + evtMgr.serialNum +
                " support agent data pass :" +
                evtMgr.support_agent_data);
        evtMgr.start();
    }
    /**
     * Refreshes time information, and for slot-based controllers also primary_in_slot. Only a null
     * time reply throws; a failed slot query keeps the old primary_in_slot.
     */
    public void reInitTime(EvtMgr evtMgr, int serialNum) throws IOException{
            byte[] in=null;
            byte[] out = null;

            int[] rsp = new int[1];
            in = new byte[] {0x00,0x00,0x05,0x00};
            out = NdPassThrough(in, 24, serialNum, rsp, 0);
            if (out == null) {
                throw new IOException("PassThrough Error");
            }
            long conInitTime = Tool.getLong(out, 8, 4);
            int timezone = out[20];
            evtMgr.setTimeInfor(conInitTime, timezone);
            if(evtMgr.slot_based_assign){
        		in=new byte[4];
        		in[0] = 0x00;
                in[1] = 0x00;
                Tool.setValue(in, 0x29, 2, 2);
                out = NdPassThrough(in, 0x1C, serialNum, rsp, 0);
                if(out != null && Tool.getInt(out,4,2)==0){
                	if((Tool.getInt(out,0xA,1)&0x80)==0x80)
                		evtMgr.primary_in_slot=1;
                	else
                		evtMgr.primary_in_slot=0;
                	log.debug("primary_in_slot:"+evtMgr.primary_in_slot);
                }

        	}
        
    }

    //retry when rsp[0]=-30 ,no more than 1 min
    public byte[] retry(byte[] in, int size, int serialNum, int[] rsp) {
        // Loops only while rsp[0] is -30, at most 30 tries 2 seconds apart. If rsp[0] is not -30
        // on entry it returns null, so callers must keep their earlier reply. Because
        // NdPassThrough leaves rsp untouched for a closed handle, rsp can stay at -30 for all 30
        // tries.
        byte[] rc = null;
        for (int count = 30; rsp[0] == -30 && count > 0; count--) {
            try {
                Thread.currentThread().sleep(2000);
            } catch (Exception e) {}
            rc = NdPassThrough(in, size, serialNum, rsp, 0);
        }
        return rc;
    }

    public int checkPW(byte[] pw, int serialNum, int index) {
        // Result codes: 0x0159 when reply byte 4 is 0xFF, 0x0162 when there is no reply, 0x015e
        // otherwise. An IOException while building the request is logged and returns the initial
        // 0x0159.
        int rc = 0x0159;
        int[] rsp = new int[1];
        ByteArrayOutputStream bs = new ByteArrayOutputStream(12);
        OutputCdataStream oms = new OutputCdataStream(bs);
        byte[] in = new byte[12 + pw.length];
        byte[] out = new byte[12]; //cbStatusCode==0x0B:not open

        try {
            oms.writeCChar(0); //contCode
            oms.writeCChar(0x01); //contSubCode
            oms.writeCInt(0x08); //devType
            oms.writeCChar(0x11); //selectMask
            oms.writeCChar(0x00); //isPassNextController
            oms.writeCChar(0x00); //accessPassword
            oms.writeCChar(0x00); //cntId
            // The index goes in the high nibble: index 2 is written as 0x20.
            oms.writeCChar(index << 4); //prtId
            oms.writeCInt(0x00); //erroSlotId
            oms.writeCChar(pw.length);
            oms.write(pw);
            System.arraycopy(bs.toByteArray(), 0, in, 0, in.length);
            out = NdPassThrough(in, 12, serialNum, rsp, 0);

            if (out == null) {
                rc = 0x0162;
            } else if ((0xFF & out[4]) != 0xFF) {
                rc = 0x015e;
            }
        } catch (IOException e) {
            log.debug("", e);
        }

        return rc;
    }

    /**
     * Reads up to dataLen[0] bytes from startPos of a file under dat. It sets fileSize[0] and
     * replaces dataLen[0] with the count actually read, then returns the bytes zero-padded to a
     * multiple of 4. Example: 10 bytes read gives a 12-byte array and dataLen[0] of 10. It returns
     * null for a file outside dat, a missing file, or a startPos at or past the end; fileSize is
     * still set in the last case.
     */
    public byte[] readFile(String name, int startPos, int[] dataLen, long[] fileSize) {
        byte[] buf = new byte[dataLen[0]];
        byte[] data = null;
        try {
            RandomAccessFile in;
            if (isInDatPath(DATPATH + File.separator + name) &&
                    new File(DATPATH + File.separator + name).exists()) {
                in = new RandomAccessFile(DATPATH + File.separator + name, "r");
                fileSize[0] = in.length();
                if(startPos<fileSize[0]){
                	in.seek(startPos);
	                dataLen[0] = in.read(buf);
	                //pad to a multiple of 4 bytes
	                int adjustbytes =
	                        (dataLen[0] % 4) >
	                        0 ?dataLen[0] + (4 - dataLen[0] % 4) : dataLen[0];
	                data = new byte[adjustbytes];
	                System.arraycopy(buf, 0, data, 0, dataLen[0]);
                }
                in.close();
            }
        } catch (IOException e) {
            log.debug("", e);
        }
        return data;
    }

    /**
     * Writes dataLen bytes at startPos without truncating, so existing bytes beyond the written
     * range stay. Missing parent directories are created first. Returns 0x015e on success, 0x0167
     * for a path outside dat or a file that cannot be opened, and 0x0165 for other I/O errors.
     */
    public synchronized int writeFile(String name, int startPos, int dataLen,
                                      byte[] data) {
        int rc = 0x015e;
        name = DATPATH + File.separator + name;
        if (!isInDatPath(name)) {
            return 0x0167;
        }
        String dir = new File(name).getParent();
        if (!new File(dir).exists()) {
            new File(dir).mkdirs();
        }
        try {
            RandomAccessFile file = new RandomAccessFile(name, "rw");
            try {
                file.seek(startPos);
                file.write(data, 0, dataLen);
            } finally {
                file.close();
            }
        } catch (FileNotFoundException e) {
            log.debug("", e);
            rc = 0x0167;
        } catch (IOException e) {
            log.debug("", e);
            rc = 0x0165;
        }

        return rc;
    }
    /**
     * Same as the other writeFile, except that append_or_overwrite 1 deletes an existing file
     * first, so the write starts from an empty file. The delete runs only when the parent
     * directory already existed; when it did not, no file could be there.
     */
    public synchronized int writeFile(String name, int startPos, int dataLen,
            byte[] data,int append_or_overwrite) {
		int rc = 0x015e;
		name = DATPATH + File.separator + name;
		if (!isInDatPath(name)) {
			return 0x0167;
		}
		String dir = new File(name).getParent();
		if (!new File(dir).exists()) {
			new File(dir).mkdirs();
		}else{
			if(append_or_overwrite==1){
				if(new File(name).exists()) //clear context
					try {
						new File(name).delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
		try {
			RandomAccessFile file = new RandomAccessFile(name, "rw");
			try {
				file.seek(startPos);
				file.write(data, 0, dataLen);
			} finally {
				file.close();
			}
		} catch (FileNotFoundException e) {
			log.debug("", e);
			rc = 0x0167;
		} catch (IOException e) {
			log.debug("", e);
			rc = 0x0165;
		}

		return rc;
    }
    /**
     * Canonical paths resolve ".." and symbolic links, so "dat/../x" is rejected. The trailing
     * separator keeps a sibling such as "data" from matching the prefix "dat". An I/O error while
     * resolving counts as outside.
     */
    private boolean isInDatPath(String path) {
        try {
            String base = new File(DATPATH).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            log.debug("", e);
            return false;
        }
    }

    /**
     * Sends a 12-byte request carrying the index; the reply and status are not examined, and
     * exceptions are only logged.
     */
    public void clearLog(int serialNum, long index) {
        int[] rsp = new int[1];

        ByteArrayOutputStream bs = new ByteArrayOutputStream(0x08 + 4);
        OutputCdataStream oms = new OutputCdataStream(bs);
        byte[] in = new byte[0x08 + 4];
        byte[] out = new byte[0x08]; //cbStatusCode==0x0B:not open

        try {
            oms.writeCChar(0); //contCode
            oms.writeCChar(0x02); //contSubCode
            oms.writeCInt(0x82); //devType
            oms.writeCChar(0x00); //selectMask
            oms.writeCChar(0x00);
            oms.writeCChar(0x00);
            oms.writeCChar(0x00);
            oms.writeCLong(index);
            System.arraycopy(bs.toByteArray(), 0, in, 0, 12);
            out = NdPassThrough(in, 12, serialNum, rsp, 0);
        } catch (Exception e) {
            log.debug("", e);
        }
    }

    /**
     * Counts every live thread in the client group; ThreadGroup.activeCount is an estimate.
     */
    public int checkConnection() {

        return clientThreads.activeCount();
    }

    /**
     * Only interrupts live EvtMgr threads and does not wait for them to finish.
     */
    public void stopAllEvtMgr() {
        for (int i = 0; i < agent.numOfController; i++) {
            if (agent.evtMgr[i] != null && agent.evtMgr[i].isAlive())
                agent.evtMgr[i].interrupt();
        }
    }

    /**
     * Snapshots handler threads before closing the listeners. Each close has its own try, so a
     * listener that was never created throws NullPointerException there, which is logged, and the
     * remaining closes still run. Handlers are then only flagged with shutdown.
     */
    public void closeAllConnection() {
        Thread group[] = new Thread[clientThreads.activeCount()];
        clientThreads.enumerate(group);
        log.debug("close all connection");
        try{
            sso.close();
        }catch(Exception e){
            log.debug("",e);
        }
        try{
            sslsso.close();
        }catch(Exception e){
            log.debug("",e);
        }
        try{
            autoListener.close();
        }catch(Exception e){
            log.debug("",e);
        }
        try{
            udpListener.close();
        }catch(Exception e){
            log.debug("",e);
        }
        for (int i = 0; i < group.length; i++) {
            try {
                ((ClientHandler) group[i]).shutdown = true;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the reset message only to threads whose clientID is 4 or 5. A failure for one thread,
     * including a null snapshot slot, is logged and the loop goes on.
     */
    public synchronized void notifyReset(int op) {
        ClientHandler client;
        Thread group[] = new Thread[clientThreads.activeCount()];
        clientThreads.enumerate(group);
        byte[] out = MessageMgr.createNotifyResetMsg(op);

        for (int i = 0; i < group.length; i++) {
            try {
                client = (ClientHandler) group[i];
                if (client.clientID == 4 || client.clientID == 5) {
                    client.out.write(out);
                    client.out.flush();
                }
            } catch (Exception e) {
                log.debug("", e);
            }
        }
    }

    /**
     * A message that starts with 0xFA 0xAE is forwarded as is, sized by its 4-byte field at offset
     * 20 plus 44, and truncated or zero-padded to that size. Example: a field of 16 gives 60
     * bytes. Other messages are wrapped by MessageMgr, and a leading 0x08 marks them as primary
     * data. Primary data reaches only clients with getEvtFromPrimary set, and every message
     * reaches only clientID 4 or 5. Dead clients are not pruned here.
     */
    public synchronized void notityDataUpdate(byte[] message, int serialNum) {
        ClientHandler client;
        Vector clients = (Vector) registeredController.get(new Integer(
                serialNum));

        if (clients == null) return;

        if (clients.size() == 0) return;

        byte[] out = null;
        boolean pri_data = false;
        if (message[0] == (byte) 0xFA && message[1] == (byte) 0xAE) { //agent fileformat
            out = new byte[Tool.getInt(message, 20, 4) + 44];
            System.arraycopy(message, 0, out, 0,
                             message.length >= out.length ? out.length :
                             message.length);
            pri_data = true;
        } else {
            if (message[0] == (byte) 0x08)
                pri_data = true;
            out = MessageMgr.createNotifyUpdateMsg(message, serialNum);
        }


        for (Iterator ec = clients.iterator(); ec.hasNext(); ) {
            try {
                client = (ClientHandler) ec.next();
                if (pri_data && (!client.getEvtFromPrimary)) continue;

                if (client.clientID == 4 || client.clientID == 5) {
                    client.out.write(out);
                    client.out.flush();
                }
            } catch (Exception e) {
                log.debug("notityDataUpdate failed:", e);
            }

        }
    }

    /**
     * Joins the configured multicast group, with the local host as the outgoing interface, and
     * starts an AutoListener on it. It then opens a UDP socket on the listen port and starts a
     * second listener given the send port and agent port. A port in use ends the JVM with
     * System.exit(0). Other errors are only logged, which can leave a listener null;
     * closeAllConnection tolerates that.
     */
    public void initAutoDiscovery(){
        try{
            InetAddress iadr;
            iadr=InetAddress.getByName(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENIP));
            MulticastSocket multiSo;
            multiSo=new MulticastSocket(Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)));
            //sets the default outgoing interface for multicast transmissions for this socket.
            multiSo. setInterface(InetAddress.getLocalHost());
            System.out.println(InetAddress.getLocalHost().toString());
            multiSo.joinGroup(iadr);
		    autoListener=new AutoListener(agent,multiSo,iadr,Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_AUTOLISTENPORT)),Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
		    autoListener.start();
            int udpListenPort=Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_UDP_LISTEN_DEFAULTPORT));
            int udpSendPort=Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_UDP_SEND_DEFAULTPORT));
            DatagramSocket dSo;
            dSo=new DatagramSocket(udpListenPort);
		    udpListener=new AutoListener(agent,dSo,udpSendPort,Integer.parseInt(AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)));
		    udpListener.start();
        }
        catch(BindException be){
            be.printStackTrace();
            System.exit(0);
        }
        catch (Exception e) {
            log.debug("",e);
        }

    }

    public String toString() {
        return "RAID Agent(" + Agent.version() + ")";
    }
    /**
     * The bits above 25 (period >> 26) are a power-of-two exponent. The low 25 bits are a fraction
     * added to 2^25 and divided by 2^25, giving 1.x times 2^e. Example: 0x04000000 gives e = 1 and
     * fraction 0, so 2.0. Example: 0x01000000 gives e = 0 and (0x1000000 + 0x2000000) / 0x2000000
     * = 1.5.
     */
    private float getClockTickPeriod(long period) {
        float multiplier = (float) Math.pow(2.0, period >> 26);
        float divider = 0x2000000;
        float clockTickPeriod = ((float) ((period & 0x1FFFFFF) +
                0x2000000) / divider) * multiplier;
        return clockTickPeriod;
    }

}
