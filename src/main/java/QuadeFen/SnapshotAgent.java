/*
 * Dispatches binary command packets to a native command library and adds database suspend and
 * resume around volume lock and unlock. handle reads the opcode from each packet, passes most
 * commands straight to CmdHandler, and routes volume listing, lock and unlock through helpers.
 * Lock and unlock map a tag+LD id in the packet to a disk number through HostVolInfo, which
 * loadHostVolInfo fills from a volume listing, and then call dbset when one was loaded. When the
 * library call gives no reply, a status header built in the shared out_bs buffer is returned
 * instead.
 */
package QuadeFen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

import newagent.Agent;

import org.apache.log4j.Logger;

import tool.LittleEndianDataOutputStream;
import tool.Tool;

public class SnapshotAgent
{
	static Logger log = Logger.getLogger("agent_log");

	private static String dllName = "CommFunc";
	
	/** DB service types */
	static int DAT_SRV_TYPE_NOT_FOUND = -1;
	static int DAT_SRV_TYPE_BAS = 1;	// for BAS
	static int DAT_SRV_TYPE_BAT = 2;	// for BAT

		// Access DB configure file
	final String dbSettingFileName = ".dbset";
	
//DB Config
	public ArrayList dbSettings = new ArrayList();
	
	String OS_STRING = System.getProperty("os.name");


	Agent agent;

	// Byte Stream + Little Endian Stream
	private ByteArrayOutputStream out_bs = new ByteArrayOutputStream();
	/**
	 * out writes into out_bs, and fillStatus resets and refills this one buffer for every reply it
	 * builds, so each reply is copied out with toByteArray before the next one is built; the
	 * synchronized callers keep this in order.
	 */
	private LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(out_bs);

	static final int HEAD_CODE = 0xFDFA0000;
	static final short HEAD_LEN = 4;
	
	static final short CMD_LOGIN = 0x01;
	static final short CMD_GETALLVOLS = 0x02;
	static final short CMD_GETPARTS = 0x03;
	static final short CMD_SETPARTS = 0x04;
	static final short CMD_FORMATPART = 0x05;
	static final short CMD_RESCANBUS = 0x06;
	static final short CMD_ASSIGNDRV = 0x07;
	static final short CMD_REMOVEPATH = 0x08;
	static final short CMD_DISMOUNT = 0x09;
	
	static final short CMD_LOCKVOL = 0x10;
	static final short CMD_UNLOCKVOL = 0x11;
	static final short CMD_CHKCLUSTER = 0x12;
	static final short CMD_TRIGDBG = 0x13;

	static final short CMD_ADDDBSET = 0x0100;
	static final short CMD_REMOVEDBSET = 0x0101;
	static final short CMD_GETDBSET  = 0x0102;

	static final short CMD_VSSCREATESNAP = 0x50;
	static final short CMD_VSSDELSNAP = 0x51;
	static final short CMD_VSSDELALLSNAP = 0x52;
	static final short CMD_VSSGETALLSNAP = 0x53;
	
	// Transfer Data Variable
	static int SNAP_VOL_LEN = 32;
	static int SNAP_PART_LEN = 60;

	DBSettingInterface dbset;
	HashMap HostVolInfo = new HashMap();	// save logical disk information with tag+ldid
	/**
	 * Raw reply of the last volume listing, which cmd_getAllVols serves again; null means no
	 * usable listing is cached, so the next listing goes to the library.
	 */
	byte[] VolInfoByte;

	public SnapshotAgent(Agent agent)
	{
		this.agent = agent;
	}

	/**
	 * Logs the error and returns false instead of throwing when the native library cannot be
	 * linked; the native methods below cannot run until it is loaded.
	 */
	public static boolean loadlibrary()
	{
		try
		{
			System.loadLibrary(dllName);
			return true;
		}
		catch (UnsatisfiedLinkError x)
		{
			log.debug("",x);
			return false;
		}
	}

	// load dbsetting class
	public void loadDBSettingLib()
	{
		try
		{
			// The jar path is relative, so it resolves against the process working directory; on
			// any failure dbset stays null, and lock and unlock then skip the database suspend and
			// resume.
			URLClassLoader loader = new URLClassLoader(new URL[]{new URL("jar:file:../DBflushAgent/dbset.jar!/")});
			Class cla = loader.loadClass("QuadeFen.DBSettingImpl");
			dbset = (DBSettingInterface) cla.newInstance();
			log.debug("load DBSetting class successfully.");
		}
		catch(Exception e){log.debug("",e);}
	}


	public synchronized void loadHostVolInfo()
	{
		byte[] getAllVolCmd = {0x00,0x00,(byte)0xFA,(byte)0xFD,0x00,0x00,0x02,0x00};
		VolInfoByte = CmdHandler(getAllVolCmd, 1024);
		HostVolInfo.clear();

		// Status sits at offset HEAD_LEN+4 = 8, right after the 4-byte code, the 2-byte field and
		// the 2-byte opcode that fillStatus writes; the entry count is read at 4+8 = 12.
		if (VolInfoByte!= null && Tool.getInt(VolInfoByte, 0+HEAD_LEN+4, 2) == 0)
		{
			log.debug("loadHostVolInfo Tool.getInt(VolInfoByte, 4+8, 2) = "+ Tool.getInt(VolInfoByte, 4+8, 2));
			for (int i=0; i<Tool.getInt(VolInfoByte, 4+8, 2);i++)
			{
				log.debug("loadHostVolInfo normal lun type = "+ Tool.getInt(VolInfoByte, 4+20+i*SNAP_VOL_LEN , 1));
				// Each entry is SNAP_VOL_LEN = 32 bytes: for entry i = 1 the type byte is at
				// 4+20+32 = 56, the disk number at 4+12+32 = 48 and the tag+LD key at 4+36+32 =
				// 72; only types 0 and 1 are mapped.
				if (Tool.getInt(VolInfoByte, 4+20+i*SNAP_VOL_LEN,1) == 0x00 || Tool.getInt(VolInfoByte, 4+20+i*SNAP_VOL_LEN,1) == 0x01)
				{
					long ldidAtag = Tool.getLong(VolInfoByte, 4+36+i*SNAP_VOL_LEN,8);
					int diskno = Tool.getInt(VolInfoByte,  4+12+i*SNAP_VOL_LEN, 4);

					log.debug("tag+ld:0x" + Long.toHexString(ldidAtag) + "->diskno:" + diskno);
					// A repeated key overwrites the disk number stored earlier.
					HostVolInfo.put(new Long(ldidAtag), new Integer(diskno));
				}
			}
		}
		else
		{
			log.debug("loadHostVolInfo Error");
			// Clearing the cache sends the next CMD_GETALLVOLS to the library again; HostVolInfo
			// is already empty, so lock and unlock find no disk.
			VolInfoByte = null;
		}
	}

	/**
	 * Writes only the header, with no status fields.
	 */
	private void fillHead(int opcode) throws IOException
	{
		out_bs.reset();
		out.writeInt(HEAD_CODE);
		out.writeShort(0);
		out.writeShort(opcode);
	}

	/**
	 * Layout: HEAD_CODE in bytes 0-3, a zero short at 4, the opcode at 6, the status at 8 and the
	 * additional status at 10, which are the offsets handle and the lock code read and patch.
	 */
	private void fillStatus(int opcode, short status, short add_status) throws IOException
	{
		out_bs.reset();
		out.writeInt(HEAD_CODE);
		out.writeShort(0);
		out.writeShort(opcode);
		out.writeShort(status);
		out.writeShort(add_status);
	}

	// The failure reply for a command that the library gave no reply to.
	private byte[] failStatus(int opcode)
	{
		try
		{
			// 0xFFFE is the status that cmd_lockVol logs as a lock failure.
			fillStatus(opcode, (short)0xFFFE, (short)0);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return out_bs.toByteArray();
	}

	/**
	 * Returns -1 when the tag+LD id is not in HostVolInfo, for example before loadHostVolInfo has
	 * run or after it failed.
	 */
	private int getDBDiskByBASId(long ldidATag) {
		Integer diskno =  ((Integer)HostVolInfo.get(new Long(ldidATag)));
		if (diskno!=null) {
			return diskno.intValue();
		}
		return -1;
	}

	private synchronized byte[] cmd_lockVol(byte[] input, int inputSize)
	{
		// The tag+LD id is the 8 bytes at offset 62 of the lock packet.
		long ldidATag = Tool.getLong(input,62,8);
	    log.debug("<< Snapshot Agent Sync Start on Tag+Ld:0x" + Long.toHexString( ldidATag) + " >>");

		int diskno=-1;
		int db_rt = 0;
		log.debug("<< Snapshot Agent Sync Start: is dbset null ? "+(dbset==null) + " >>");
		log.debug("<< Snapshot Agent Sync Start: getDBDiskByBASId(ldidATag) = "+getDBDiskByBASId(ldidATag) + " >>");

		// Short-circuit evaluation leaves diskno at -1 whenever dbset is null, so the resumeDb
		// call below is reached only with a loaded dbset.
		if (dbset != null && (diskno = getDBDiskByBASId(ldidATag))!=-1) {
			db_rt = dbset.suspendDb(diskno);
			log.debug("<< Snapshot Agent Sync flush/suspend db completed on disk:"+diskno + " rc:"+db_rt + " >>");
		}
		log.debug("<< Snapshot Agent Sync lock Vol In >>");
		// The database is suspended before the library locks the volume and stays suspended until
		// cmd_unlockVol resumes it.
		byte[] out = CmdHandler(input, inputSize);
		log.debug("<< Snapshot Agent Sync lock Vol Out >>");
		if (out == null)	// no reply from the library: the lock failed, so resume the database
		{
			if (diskno != -1)
				dbset.resumeDb(diskno);
			out = failStatus(CMD_LOCKVOL);
		}
		
		int sts = Tool.getInt(out,HEAD_LEN+4,2);

		// Overwrites the additional-status field at offset 10 with the suspendDb result, which is
		// 0 when no database was suspended, so the reply carries both the library and the database
		// outcome.
		Tool.setValue(out,db_rt,HEAD_LEN+4+2,2);

		if (sts !=0 )
		{
			if ((sts &0xFFFF) == 0xFFFF)	// 1111 1111 1111 1111
			{
				log.debug("LockVolAndFlush->Open volume failed");
			}
			else if ((sts &0xFFFF) == 0xFFFE)
			{
				log.debug("LockVolAndFlush->Lock failed");
			}
			else if ((sts &0xFFFF) == 0xFFFD)
			{
				log.debug("LockVolAndFlush->Flush failed");
			}
			else if ((sts &0xFFFF) == 0xFFFC)
			{
				log.debug("LockVolAndFlush->Has been locked");
			}
			else if ((sts &0xFFFF) == 0xFFFB)
			{
				log.debug("LockVolAndFlush->Flush timeout");
			}
			else
			{
				log.debug("LockVolAndFlush->failed rc:0x" + Integer.toHexString(sts));
			}			
		}
		else
		{
			log.debug("LockVolAndFlush->OK");
		}
		return out;
	}
	private synchronized byte[] cmd_unlockVol(byte[] input, int inputSize)
	{
		// The host count is the 4-byte value at offset 60; packets shorter than 64 bytes get -1
		// and are rejected below.
		int hc = input.length >= 64 ? Tool.getInt(input,60,4) : -1;
		// The tag+LD id follows hc 4-byte entries after offset 64: with hc = 2 it is at 72 and the
		// packet needs at least 80 bytes. Long arithmetic stops a huge hc from wrapping round to a
		// small offset.
		long ldidOffset = 64L + hc * 4L;
		if (hc < 0 || ldidOffset + 8 > input.length)
		{
			log.debug("UnLock->invalid host count:" + hc);
			try
			{
				// Rejected packets never reach the library and leave the database untouched.
				fillStatus(CMD_UNLOCKVOL, (short)0xFFF4, (short)0);
				return out_bs.toByteArray();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		long ldidATag = Tool.getLong(input,(int)ldidOffset,8);
		byte[] out = CmdHandler(input, inputSize);
		if (out == null)	// no reply from the library: the unlock failed, the database is still resumed
			out = failStatus(CMD_UNLOCKVOL);
		log.debug("<< Snapshot Agent Sync unlock on Tag+Ld id:0x" + Long.toHexString( ldidATag) + " >>");
		int sts = Tool.getInt(out,HEAD_LEN+4,2);

		if (sts !=0 )
		{
			if ((sts &0xFFFF) == 0xFFFB)
			{
				log.debug("UnLock->Flush timeout");
			}
			else
			{
				log.debug("UnLock->failed rc:0x" + Integer.toHexString(sts));
			}			
		}
		else
		{
			log.debug("UnLock->OK");
		}


		int diskno=-1;
		int db_rt =0;
		// Resume runs whatever status the unlock returned, and its result replaces the additional
		// status at offset 10, as in cmd_lockVol.
		if (dbset != null && (diskno = getDBDiskByBASId(ldidATag))!=-1) {
			db_rt = dbset.resumeDb(diskno);
			log.debug("<< Snapshot Agent Sync resume db completed on disk:"+diskno + " rc:"+db_rt + " >>");
		}
		Tool.setValue(out,db_rt,HEAD_LEN+4+2,2);

		return out;
	}

	private synchronized byte[] cmd_getAllVols(byte[] input, int inputSize) {
		byte[] rc;

		// On Solaris or SunOS every listing goes to the library; elsewhere the cached listing is
		// returned once one exists, and only loadHostVolInfo refreshes it. A null reply is stored
		// too, so the next call asks the library again.
		if (OS_STRING.startsWith("Solaris") || OS_STRING.startsWith("SunOS") || VolInfoByte == null) {
			rc=CmdHandler(input,inputSize);
			VolInfoByte = rc;
		} else {
			rc = VolInfoByte;
		} 

		return rc;
	}

	public synchronized byte[] handle(byte[] input, int inputSize)
	{
		byte[] rc = null;
		// The opcode is the short at offset 6 of the header, where fillStatus writes it.
		int op = Tool.getInt(input,6,2);

		log.debug("<< Snapshot Agent handle:0x" + Integer.toHexString(op) +" >>");
		switch (op)
		{
		// Commands that need no work in the agent are passed to the library unchanged.
		case CMD_LOGIN:
		case CMD_GETPARTS:
		case CMD_SETPARTS:
		case CMD_FORMATPART:
		case CMD_ASSIGNDRV:
		case CMD_REMOVEPATH:
		case CMD_DISMOUNT:
		case CMD_CHKCLUSTER:
		case CMD_TRIGDBG:

		case CMD_VSSCREATESNAP:
		case CMD_VSSDELSNAP:
		case CMD_VSSDELALLSNAP:
		case CMD_VSSGETALLSNAP:
			rc=CmdHandler(input,inputSize);
			break;
		case CMD_GETALLVOLS:
			rc = cmd_getAllVols(input,inputSize);
			break;
		case CMD_RESCANBUS:
			synchronized (agent.conMgr) {	// synchronized with CMD_LOCKVOL
				rc=CmdHandler(input,inputSize);
			}
			break;

		case CMD_LOCKVOL:
			log.debug("<< Snapshot Agent handle CMD_LOCKVOL >>");
			// Lock and unlock hold agent.conMgr as well as this object, so through this path they
			// never overlap a bus rescan or each other; this object's monitor is always taken
			// first.
			synchronized (agent.conMgr)
			{
				log.debug("<< Snapshot Agent handle Start cmd_lockVol() >>");
				rc = cmd_lockVol(input,inputSize);
				log.debug("<< Snapshot Agent handle Finish cmd_lockVol() >>");
			}
			break;
		case CMD_UNLOCKVOL:
			log.debug("<< Snapshot Agent handle CMD_UNLOCKVOL >>");
			synchronized (agent.conMgr)
			{
				log.debug("<< Snapshot Agent handle Start cmd_unlockVol() >>");
				rc = cmd_unlockVol(input,inputSize);
				log.debug("<< Snapshot Agent handle Finish cmd_unlockVol() >>");
			}
			break;

		default:
			try
			{
				// Unknown opcodes get a 0xFFF4 status reply without calling the library; rc stays
				// null if building that reply fails.
				fillStatus(op,(short)0xFFF4, (short)0);
				rc = out_bs.toByteArray();
			}
			catch (IOException e)
			{
				 e.printStackTrace(); 
			}
		}
		return rc;
	}

	
	public synchronized void CommFuncLog(byte[] msg)
	{
		// The bytes are decoded with the platform default charset.
		log.debug(new String(msg));
	}

    public synchronized native int Initialize(int mode);
    public synchronized native void Uninitialize();
    /**
     * Unlike the other natives, CmdHandler is not synchronized; every caller in this class runs it
     * from a synchronized method.
     */
    public native byte[] CmdHandler(byte[] input, int inputSize);

    public synchronized native boolean IsDbInMountPoint(int ctlno, char drive, long ldidATag, byte[] volid, int dbsrv_type);
    public synchronized native void Sync(int igno, char drive, long ldidATag );

	/**
	 * Any device-status notification rebuilds the volume cache, whatever its type, count or list.
	 */
	public synchronized void onNotifyDevStat(int type, long num, java.util.ArrayList list) 
	{
		log.debug("onNotifyDevStat call(host vol infor update)");

		loadHostVolInfo();
	}

}
