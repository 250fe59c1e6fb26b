/*
 * Builds the byte frames the agent sends: replies to a received Message, and notifications it
 * starts on its own. Every frame has a 40-byte header, a body starting at offset 40 and a
 * four-byte CRC trailer. Each builder allocates BASESIZE plus its body size, fills the header with
 * one of the two setHeader overloads, writes body fields with Tool.setValue or array copies, and
 * calls setCRC last, because the checksum covers every earlier byte. Reply headers start as a copy
 * of the request's first 40 bytes, while notification headers are built from scratch around an
 * opcode. Builders that take a protocol major version write addresses as a 2-byte length plus the
 * full address from version 4 up; below that, getIpByteIn4 cuts the address to four bytes.
 */
package newagent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.CRC32;

import tool.Tool;

public class MessageMgr
{
    /**
     * Bits of the type mask passed to createAgentGetHostDirView: 1 lists directories, 2 lists
     * files, 3 lists both.
     */
    static final int FILE_TYPE_DIR = 0x01;
    static final int FILE_TYPE_FILE = 0x02;

    static boolean SSLENABLE = false;
    /**
     * 44 bytes cover the 40-byte header plus the 4-byte CRC trailer, so a message with an empty
     * body is exactly BASESIZE long and the CRC sits at offset 40.
     */
    static int BASESIZE = 20 + 24;

    public static byte[] createLoginMsg(Message inMsg, byte proMaj,
                                        byte proMin)
    {
            // The body is 16 bytes (offsets 40 to 55): fixed values at 40 to 46, the agent
            // platform at 47 and 0x01 at 48. Offsets 43 and 49 to 55 stay zero from allocation.
            byte[] rc = new byte[BASESIZE + 16];
            setHeader(inMsg.msg, rc, 0x015e, 16);

            rc[40] = 0x04;
            rc[41] = 0;
            rc[42] = 0x61;
            rc[44] = 0x03;
            rc[45] = 0x00;
            rc[46] = 0x1A;
            rc[47] = Agent.PLATFORM;
            rc[48] = 0x01;
            setCRC(rc);
            return rc;
    }

    public static byte[] createLogoutMsg(Message inMsg)
    {
        byte[] rc = new byte[BASESIZE];
        // Header-only reply with a body size of 0, so the frame is 44 bytes and the CRC lands at
        // offset 40.
        setHeader(inMsg.msg, rc, 0x015e, 0);
        setCRC(rc);
        return rc;
    }

    public static byte[] createErrorMsg(Message inMsg, int errorCode)
    {
        byte[] rc = new byte[BASESIZE];
        // The caller's error code goes into the 2-byte status field at offset 16 in place of
        // 0x015e, and no body follows.
        setHeader(inMsg.msg, rc, errorCode, 0);
        setCRC(rc);
        return rc;
    }

    public static byte[] createQueryMsg(Message inMsg, int promaj, int promin)
    {
            // From version 4 the body is 24 bytes: 0x01 0x01 at 40, a 2-byte address length at 44
            // and up to 16 address bytes at 48 to 63. For an IPv6 agent address that is 16 bytes
            // at 48, ending exactly at the CRC at 64.
            int insize = (promaj >= 4 ? 24 : 12);
            byte[] rc = new byte[BASESIZE + insize];
            setHeader(inMsg.msg, rc, 0x015e,
                      insize);
            rc[40] = 0x01;
            rc[41] = 0x01;
            byte ips[] = Agent.ip;
            if (promaj >= 4) {
                Tool.setValue(rc, ips.length, 44, 2);
                System.arraycopy(ips, 0, rc, 48, ips.length);
            }
            else {
                // Older peers get a fixed 4-byte address at offset 44, and the body is 12 bytes.
                System.arraycopy(getIpByteIn4(ips), 0, rc, 44, 4);
            }
            setCRC(rc);
            return rc;
    }

    public static byte[] createGetAllCommMsg(Message inMsg, int promaj, int promin)
    {
            // One entry is written per alive controller, so with none alive the reply is header
            // only and the body size is 0.
            int sn[] = Agent.getAliveController();
            byte[] rc;
            if (promaj >= 4) {
                // Entries are 64 bytes each from version 4. With two controllers the frame is 44 +
                // 128 = 172 bytes, the entries start at 40 and 104, and the CRC sits at 168.
                rc = new byte[BASESIZE + 64 * sn.length];
                setHeader(inMsg.msg, rc, 0x015e,
                          64 * sn.length);
                for (int i = 0; i < sn.length; i++) {
                    rc[40 + i * 64] = 1;
                    rc[41 + i * 64] = 3;
                    Tool.setValue(rc, sn[i], 44 + i*64, 4);
                    Tool.setValue(rc, Agent.ip.length, 48 + i*64, 2);
                    System.arraycopy(Agent.ip, 0, rc, 52 + i*64, Agent.ip.length);
                    // The serial number is written twice per entry: at entry offset 4 and again at
                    // entry offset 52, after the 16-byte address slot.
                    Tool.setValue(rc, sn[i], 92 + i*64, 4);
                }
            }
            else {
                // Entries are 48 bytes for older peers, with the 4-byte address at entry offset 8
                // and the second serial copy at entry offset 36.
                rc = new byte[BASESIZE + 48*sn.length];
                setHeader(inMsg.msg, rc, 0x015e,
                          48*sn.length);
                for(int i=0;i<sn.length;i++) {
                    rc[40 + i*48] = 1;
                    rc[41 + i*48] = 3;
                    Tool.setValue(rc, sn[i], 44 + i*48, 4);
                    System.arraycopy(getIpByteIn4(Agent.ip), 0,
                                     rc, 48 + i*48, 4);
                    Tool.setValue(rc, sn[i], 76 + i*48, 4);
                }
            }
            setCRC(rc);
            return rc;
    }

    public static byte[] createGetAllCommCountMsg(Message inMsg)
    {
        int count=Agent.getAliveCountOfController();
        byte rc[]=new byte[BASESIZE+12];
        setHeader(inMsg.msg,rc,0x015e,12);
        // The body is 12 bytes, but only the count at offset 48 is written; offsets 40 to 47 stay
        // zero.
        Tool.setValue(rc, count, 48, 4);
        setCRC(rc);
        return rc;
    }

    public static byte[] createNdPassThroughMsg(Message inMsg, byte[] passOut)
    {
        // passOut must be non-null. It is copied unchanged as the whole body, so the body size
        // equals its length.
        byte rc[] = new byte[BASESIZE + passOut.length];
        setHeader(inMsg.msg,rc,0x015e,passOut.length);

        // set body
        System.arraycopy(passOut, 0, rc, 40, passOut.length);
        setCRC(rc);
        return rc;
    }

    public static byte[] createGetEventMsg(Message inMsg, byte[] events,
                                           long[] index, int serialNum)
    {
            // A null events array is treated as no events, which gives an 8-byte body holding only
            // the serial number and index.
            int evtCount = 0;
            if (events != null) {
                evtCount = events.length;
            }
            byte rc[] = new byte[BASESIZE + evtCount + 8];
            setHeader(inMsg.msg, rc, 0x015e,
                      evtCount + 8);
            Tool.setValue(rc, serialNum, 40, 4);
            // Only index[0] is sent, so index must hold at least one element. Event bytes follow
            // from offset 48.
            Tool.setValue(rc, index[0], 44, 4);
            if (events != null) {
                System.arraycopy(events, 0, rc, 48, events.length);
            }
            setCRC(rc);
            return rc;
    }

    public static byte[] createEventNotificationMsg(long index, int serialNum)
    {
        byte[] rc = new byte[BASESIZE + 8];
        // Notifications have no request to echo, so the header-building overload writes its own
        // identifier and opcode 0x34.
        setHeader(rc, 0x34, 0x015e, 8);
        Tool.setValue(rc, serialNum, 40, 4);
        Tool.setValue(rc, index, 44, 4);
        setCRC(rc);
        return rc;
    }

    public static byte[] createActiveNotificationMsg(boolean active,
        int serialNum)
    {
        byte[] rc = new byte[BASESIZE + 8];
        // The active flag picks the opcode (0x015e or 0x016a), while the status field stays
        // 0x015e. Only the serial number is written; offsets 44 to 47 stay zero.
        if (active) {
            setHeader(rc, 0x015e, 0x015e, 8);
        }
        else {
            setHeader(rc, 0x016a, 0x015e, 8);
        }

        Tool.setValue(rc, serialNum, 40, 4);
        setCRC(rc);
        return rc;
    }

    public static byte[] createLockHolderChangeMsg(String NewIp, int serialNum,
                                                   int promaj, int promin)
    {
        // The body holds the serial number at 40, then the new holder's address: a 24-byte body
        // from version 4, or 8 bytes with a 4-byte address below that.
        int insize = (promaj>=4 ? 24 : 8);
        byte rc[]=new byte[BASESIZE+insize];
        setHeader(rc, 0x3b, 0x015e, insize);
        // NewIp has to be in "host:port" form; toIPByte drops everything from the last ':'.
        byte[] ips = toIPByte(NewIp);
        Tool.setValue(rc,serialNum,40,4);
        if (promaj >= 4) {
            Tool.setValue(rc, ips.length, 44, 2);
            System.arraycopy(ips, 0, rc, 48, ips.length);
        }
        else {
            System.arraycopy(getIpByteIn4(ips), 0, rc, 44, 4);
        }
        setCRC(rc);
        return rc;
    }

    // controller reset notification
    public static byte[] createNotifyResetMsg(int op)
    {
        byte[] rc = new byte[BASESIZE + 4];
        setHeader(rc, 0x71,
          0x015e, 4);
        // Only two bytes of op are written; offsets 42 and 43 of the 4-byte body stay zero.
        Tool.setValue(rc, op, 40, 2);
        setCRC(rc);
        return rc;
    }

    public static byte[] createNotifyUpdateMsg(byte[] msg,int serialNum)
    {
        byte[] rc = new byte[BASESIZE + 20];
        setHeader(rc, 0x72,
                0x015e, 20);
        Tool.setValue(rc, serialNum,40,4);
        // Exactly 16 bytes of msg are copied to offsets 44 to 59, so msg must be at least that
        // long.
        System.arraycopy(msg,0,rc,44,16);
        setCRC(rc);
        return rc;
    }

    public static byte[] createRegisterMsg(Message inMsg, long currentIndex,
                                           long unackIndex,
                                           long startIndex,
                                           long logIndex,
                                           int serialNum)
    {
        // The 24-byte body holds the serial number and four indexes at 40, 44, 48, 52 and 56;
        // offsets 60 to 63 stay zero.
        byte[] rc = new byte[BASESIZE + 24];
        setHeader(inMsg.msg, rc, 0x015e, 24);
        Tool.setValue(rc, serialNum, 40, 4);
        Tool.setValue(rc, currentIndex, 44, 4);
        Tool.setValue(rc, unackIndex, 48, 4);
        Tool.setValue(rc, startIndex, 52, 4);
        Tool.setValue(rc, logIndex, 56, 4);
        setCRC(rc);
        return rc;
    }

    public static byte[] createRegisterMsg(Message inMsg, Vector indexs)
    {
        // Each Vector element must be a byte[] of at least 24 bytes; the first 24 bytes of each
        // are concatenated in order. An empty Vector gives a header-only reply.
        byte[] rc = new byte[BASESIZE + (24 * indexs.size())];
        setHeader(inMsg.msg, rc, 0x015e,
                  24 * indexs.size());
        for (int i = 0; i < indexs.size(); i++) {
            System.arraycopy( (byte[]) indexs.elementAt(i), 0, rc,
                             40 + i * 24, 24);
        }
        setCRC(rc);
        return rc;
    }

    public static byte[] createNewRegisterMsg(Message inMsg, Vector indexs)
    {
        // Same as createRegisterMsg(Message, Vector), but with 12-byte records: three elements
        // give a 36-byte body at offsets 40 to 75.
        byte[] rc = new byte[BASESIZE + (12 * indexs.size())];
        setHeader(inMsg.msg, rc, 0x015e,
                  12 * indexs.size());
        for (int i = 0; i < indexs.size(); i++) {
            System.arraycopy( (byte[]) indexs.elementAt(i), 0, rc,
                             40 + i * 12, 12);
        }
        setCRC(rc);
        return rc;
    }

    public static byte[] createNewUnRegisterMsg(Message inMsg, Vector serials)
    {
        // Each element must be a byte[] of at least 4 bytes. Their first four bytes are packed
        // back to back.
        byte[] rc = new byte[BASESIZE + (4 * serials.size())];
        setHeader(inMsg.msg, rc, 0x015e,
                  4 * serials.size());
        for (int i = 0; i < serials.size(); i++) {
            System.arraycopy( (byte[]) serials.elementAt(i), 0, rc,
                             40 + i * 4, 4);
        }
        setCRC(rc);
        return rc;
    }

    public static byte[] createUnRegisterMsg(Message inMsg, Vector serials)
    {
        // Same layout as createNewUnRegisterMsg: 4 bytes per element, starting at offset 40.
        byte[] rc = new byte[BASESIZE + (4 * serials.size())];
        setHeader(inMsg.msg, rc, 0x015e,
                  4 * serials.size());
        for (int i = 0; i < serials.size(); i++) {
            System.arraycopy( (byte[]) serials.elementAt(i), 0, rc,
                             40 + i * 4, 4);
        }
        setCRC(rc);
        return rc;
    }

    public static byte[] createUnRegisterMsg(Message inMsg, int serialNum)
    {
        byte[] rc = new byte[BASESIZE + 4];
        setHeader(inMsg.msg, rc, 0x015e, 4);
        Tool.setValue(rc, serialNum, 40, 4);
        setCRC(rc);
        return rc;
    }

    /////////////////////////////////////////////////////////////////////////////////
    //for config
    /////////////////////////////////////////////////////////////////////////////////

    public static byte[] createAgentSetConfigMsg(Message inMsg)
    {
            // Acknowledges a configuration change with a header-only reply.
            byte[] rc = new byte[BASESIZE];
            setHeader(inMsg.msg, rc, 0x015e, 0);
            setCRC(rc);
            return rc;
    }

    public static byte[] createAgentGetHostName(Message inMsg)
    {
            String name = "";
            try {
                name = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception e) {
                // Any failure to look up the local host name is reported as the literal "Unknown"
                // instead of failing the reply.
                name = "Unknown";
            }

            // The body is a 2-byte length at offset 40 followed by the name at 42. Sizes are taken
            // from the name's character count.
            byte[] rc = new byte[BASESIZE + 2 + name.length()];
            setHeader(inMsg.msg, rc, 0x015e,
                      2 + name.length());
            Tool.setValue(rc, name.length(), 40, 2);
            System.arraycopy(name.getBytes(), 0, rc, 42, name.length());
            setCRC(rc);
            return rc;
    }

    public static byte[] createAgentGetHostDeviceList(Message inMsg,
        ArrayList list)
    {
            byte[] rc = new byte[BASESIZE + 4 + 4 * list.size()];
            setHeader(inMsg.msg, rc, 0x015e,
                      4 + 4 * list.size());
            // The device count fills two bytes at offset 40; offsets 42 and 43 stay zero, so the
            // first record starts at 44.
            Tool.setValue(rc, list.size(), 40, 2);
            for (int i = 0, pos = 44; i < list.size(); i++, pos += 4) {
                // Each 4-byte record holds path, id and lun, each cast to its low byte; the fourth
                // byte stays zero. Every list element must be an SCSIDevice, or the cast throws.
                rc[pos] = (byte)((SCSIDevice) list.get(i)).path;
                rc[pos + 1] = (byte)((SCSIDevice) list.get(i)).id;
                rc[pos + 2] = (byte)((SCSIDevice) list.get(i)).lun;
            }
            setCRC(rc);
            return rc;
    }

    public static byte[] createAgentGetHostDeviceInfor(Message inMsg,
        SCSIDevice device)
    {
            byte[] rc = new byte[BASESIZE + 256];
            setHeader(inMsg.msg, rc, 0x015e,
                      256);
            // Exactly 256 bytes of the device's query data are copied, so getQueryData must return
            // at least that many.
            System.arraycopy(device.getQueryData(), 0, rc, 40, 256);
            setCRC(rc);
            return rc;
    }

    public static byte[] createAgentGetHostDirView(Message inMsg, String dir,
        int type)
    {
            // Returns null when a named directory does not exist or is not a directory, and when
            // any exception is raised while listing or encoding.
            byte[] rc = null;

            Vector tmp = new Vector();
            try {
                File f, childs[];
                // A null or empty dir means list the file-system roots instead of a directory's
                // children.
                if (dir != null && dir.length() != 0) {
                    /* check path */
                    f = new File(dir);
                    if (!f.exists() || !f.isDirectory()) {
                        return null;
                    }
                    childs = f.listFiles();
                    for (int i = 0; i < childs.length; i++) {
                        String path = childs[i].getAbsolutePath();

                        // skip floppy drives
                        if (path.indexOf("A:") < 0 && path.indexOf("a:") < 0 &&
                            path.indexOf("B:") < 0 && path.indexOf("b:") < 0) {
                            // Hidden entries are skipped only when listing a directory's children;
                            // the roots branch has no such check.
                            if (!childs[i].isHidden()) {
                                if (childs[i].isDirectory() &&
                                    ( (type & FILE_TYPE_DIR) > 0)) { //dir
                                    // Children are reported by bare name, while roots are reported
                                    // by their absolute path.
                                    tmp.add(childs[i].getName());
                                }
                                else if (!childs[i].isDirectory() &&
                                         ( (type & FILE_TYPE_FILE) > 0)) { //file

                                    tmp.add(childs[i].getName());
                                }
                            }
                        }
                    }
                }
                else {
                    /* list root components */
                    File[] root = File.listRoots();
                    for (int i = 0; i < root.length; i++) {
                        String path = root[i].getAbsolutePath();

                        // A root is dropped when its path contains "A:" or "B:" anywhere, in
                        // either case, not only as a drive prefix.
                        if (path.indexOf("A:") < 0 && path.indexOf("a:") < 0 &&
                            path.indexOf("B:") < 0 && path.indexOf("b:") < 0) {
                            if (root[i].isDirectory() &&
                                ( (type & FILE_TYPE_DIR) > 0)) {
                                tmp.add(path);
                            }
                            else if (!root[i].isDirectory() &&
                                     ( (type & FILE_TYPE_FILE) > 0)) {
                                tmp.add(path);
                            }
                        }
                    }
                }

                String[] name = new String[tmp.size()];
                tmp.toArray(name);
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                byte count[] = new byte[4];
                // The encoded list is a 4-byte count, then a 2-byte length and the bytes for each
                // name. For "bin" and "lib" that is 4 + 5 + 5 = 14 bytes, giving a 58-byte frame.
                Tool.setValue(count, name.length, 0, 4); // name count
                bs.write(count);
                for (int i = 0; i < name.length; i++) {
                    count = new byte[2];
                    byte[] nameBytes = name[i].getBytes();
                    Tool.setValue(count, nameBytes.length, 0, 2); // name length
                    bs.write(count);
                    bs.write(nameBytes);
                }
                bs.flush();
                bs.close();

                // set body
                rc = new byte[BASESIZE + bs.size()];
                System.arraycopy(bs.toByteArray(), 0, rc, 40, bs.size());

                setHeader(inMsg.msg, rc, 0x015e,
                          bs.size());

                setCRC(rc);
                return rc;
            }
            catch (Exception e) {
                return null;
            }
    }

    public static byte[] createAgentGetConfigMsg(Message inMsg, EvtMgr[] evtMgr,
                                                 int aliveNumOfController,
                                                 int promaj, int promin)
    {
            // The fixed part is 28 bytes from version 4, or 12 below, plus 8 bytes per controller.
            // aliveNumOfController must match the length of getAliveControllerIndex(), or the
            // entry writes run past the body.
            int size = (promaj>=4 ? 28 : 12);
            byte[] rc = new byte[BASESIZE + size + 8 * aliveNumOfController];
            setHeader(inMsg.msg, rc, 0x015e,
                      size + 8 * aliveNumOfController);

            // The SSL flag is one byte at 40 and the default port two bytes at 42; offset 41 stays
            // zero. Unparsable port properties throw NumberFormatException out of this method.
            Tool.setValue(rc,
                Boolean.valueOf(AgentProperty.getValue(AgentProperty.
                                                     AGENT_SSLENABLE)).
                booleanValue() ? 1 : 0, 40, 1);
            Tool.setValue(rc,
                          Integer.parseInt(
                AgentProperty.getValue(AgentProperty.AGENT_DEFAULTPORT)), 42,
                          2);
            String ips = AgentProperty.getValue(AgentProperty.
                AGENT_AUTOLISTENIP);
            if (promaj>=4) {
                try {
                    // If the auto-listen address cannot be resolved, the trace is printed and the
                    // address bytes stay zero while the rest of the reply is still built.
                    byte ip[] = InetAddress.getByName(ips).getAddress();
                    Tool.setValue(rc, ip.length, 44, 2);
                    System.arraycopy(ip, 0, rc, 48, ip.length);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                Tool.setValue(rc,
                              Integer.parseInt(AgentProperty.getValue(
                    AgentProperty.AGENT_AUTOLISTENPORT)), 64, 2);
                Tool.setValue(rc,
                              Integer.parseInt(AgentProperty.getValue(
                    AgentProperty.AGENT_DEFAULTEVTPULLTIME)), 66, 2);

                // serial number and pull period of each alive controller
                int aliveIndex[] = Agent.getAliveControllerIndex();
                // From version 4, controller entries start at 68 (40 + 28): a 4-byte serial
                // number, then a 2-byte pull period, with two bytes of padding per entry.
                for (int j = 0; j < aliveIndex.length; j++) {
                    Tool.setValue(rc, evtMgr[aliveIndex[j]].serialNum,
                                  68 + j * 8, 4);
                    Tool.setValue(rc, evtMgr[aliveIndex[j]].pullPeriod,
                                  72 + j * 8, 2);
                }
            }
            else {
                try {
                    byte ip[] = InetAddress.getByName(ips).getAddress();
                    // Older peers get a 4-byte address at 44, which moves the ports to 48 and 50
                    // and the first controller entry to 52 (40 + 12).
                    System.arraycopy(getIpByteIn4(ip), 0, rc, 44, 4);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                Tool.setValue(rc,
                              Integer.parseInt(AgentProperty.getValue(
                    AgentProperty.AGENT_AUTOLISTENPORT)), 48, 2);
                Tool.setValue(rc,
                              Integer.parseInt(AgentProperty.getValue(
                    AgentProperty.AGENT_DEFAULTEVTPULLTIME)), 50, 2);

                // serial number and pull period of each alive controller
                int aliveIndex[] = Agent.getAliveControllerIndex();
                for(int j=0;j<aliveIndex.length;j++) {
                    Tool.setValue(rc, evtMgr[aliveIndex[j]].serialNum,
                                  52+j*8,4);
                    Tool.setValue(rc, evtMgr[aliveIndex[j]].pullPeriod,
                                  56+j*8,2);
                }
            }

            setCRC(rc);
            return rc;
    }

    public static byte[] createAuthenticateMsg(Message inMsg, int serialNum)
    {
        byte[] rc = new byte[BASESIZE + 4];
        setHeader(inMsg.msg, rc, 0x015e, 4);
        Tool.setValue(rc, serialNum, 40, 4);
        setCRC(rc);
        return rc;
    }

    //for AGENTCLEARLOG
    public static byte[] createClearLogMsg(Message inMsg, long curIndex,
                                           long sIndex, int serialNum)
    {
            // The 12-byte body holds the serial number, the current index and the start index at
            // 40, 44 and 48.
            byte[] rc = new byte[BASESIZE + 12];
            setHeader(inMsg.msg, rc, 0x015e, 12);
            Tool.setValue(rc, serialNum, 40, 4);
            Tool.setValue(rc, curIndex, 44, 4);
            Tool.setValue(rc, sIndex, 48, 4);
            setCRC(rc);
            return rc;
    }

    ///////////////////////////////////////////////////////////////////////////
    public static byte[] createLockMsg(Message inMsg, int serialNum,
                                       String ip, int promaj, int promin)
    {
        int insize = (promaj>=4 ? 24 : 8);
        byte[] rc = new byte[BASESIZE + insize];
        // The serial number can be written before setHeader because setHeader only overwrites
        // offsets 0 to 39.
        Tool.setValue(rc, serialNum, 40, 4);
        // Without a holder address the reply carries status 0x015e and only the serial number.
        // With one, the status is 0x0158 and the holder's address follows at 44, in the
        // version-dependent layout.
        if (ip == null) {
            setHeader(inMsg.msg, rc, 0x015e, insize);
        }
        else {
            // already locked by the given holder
            setHeader(inMsg.msg, rc, 0x0158,
                      insize);
            byte[] ips = toIPByte(ip);
            if (promaj >= 4) {
                Tool.setValue(rc, ips.length, 44, 2);
                System.arraycopy(ips, 0, rc, 48, ips.length);
            }
            else {
                System.arraycopy(getIpByteIn4(ips), 0, rc, 44, 4);
            }
        }

        setCRC(rc);
        return rc;
    }

    public static byte[] createForceLockMsg(Message inMsg, int serialNum,
                                            String ip, int promaj, int promin)
    {
        int insize = (promaj >= 4 ? 24 : 8);
        byte[] rc = new byte[BASESIZE + insize];
        Tool.setValue(rc, serialNum, 40, 4);
        if (ip == null) {
            setHeader(inMsg.msg, rc, 0x015e, insize);
        }
        else {
            // Both branches use status 0x015e; the only difference is whether the holder address
            // is appended after the serial number.
            setHeader(inMsg.msg, rc, 0x015e, insize);
            byte[] ips = toIPByte(ip);
            if (promaj >= 4) {
                Tool.setValue(rc, ips.length, 44, 2);
                System.arraycopy(ips, 0, rc, 48, ips.length);
            }
            else {
                System.arraycopy(getIpByteIn4(ips), 0, rc, 44, 4);
            }
        }
        setCRC(rc);
        return rc;
    }

    public static byte[] createReadFileMsg(Message inMsg, byte[] data,
        int dataLen,
                                           long fileSize)
    {
        // The body is sized by data.length, not dataLen, so the whole array is always sent
        // whatever count is reported at offset 44.
        byte[] rc = new byte[BASESIZE + 12 + data.length];
        setHeader(inMsg.msg, rc, 0x015e, 12 + data.length);
        Tool.setValue(rc, fileSize, 40, 4);
        Tool.setValue(rc, dataLen, 44, 4);
        // 12 is the body offset where the data starts: 40 + 12 = 52, the copy target on the next
        // line.
        Tool.setValue(rc, 12, 48, 4);
        System.arraycopy(data, 0, rc, 52, data.length);
        setCRC(rc);
        return rc;
    }

    public static byte[] createWriteFileMsg(Message inMsg)
    {
        byte[] rc = new byte[BASESIZE];
        setHeader(inMsg.msg, rc, 0x015e, 0);
        setCRC(rc);
        return rc;
    }

    public static byte[] createNotificationAckMsg(Message inMsg, long ackIndex,
                                                  int serialNum)
    {
        // The 8-byte body holds the serial number at 40 and the acknowledged index at 44.
        byte[] rc = new byte[BASESIZE + 8];
        setHeader(inMsg.msg, rc, 0x015e, 8);
        Tool.setValue(rc, serialNum, 40, 4);
        Tool.setValue(rc, ackIndex, 44, 4);
        setCRC(rc);
        return rc;
    }

    /**
     * SetHeader for request
     *
     * @param in byte[]
     * @param out byte[]
     */
    private static void setHeader(byte[] in, byte[] out, int status,
                                  int inputSize)
    {
        // in must hold at least 40 bytes. Copying the request header keeps its identifying fields
        // in the reply; then byte 8 is set to 0x01 and bytes 18 to 19 are cleared.
        System.arraycopy(in, 0, out, 0, 40);
        out[8] = 0x01;
        out[18] = 0;
        out[19] = 0;
        Tool.setValue(out, status, 16, 2);
        // The size field counts only the body, excluding the header and CRC. For example, the
        // version-4 query reply stores 24 while the frame is 68 bytes.
        Tool.setValue(out, inputSize, 20, 4);
    }

    /**
     * SetHeader for notification
     *
     * @param out byte[]
     */
    private static void setHeader(byte[] out, int opCode, int status,
                                  int inputSize)
    {
        // header identifier and header length
        Tool.setValue(out, 0xaefa, 0, 2);
        // The header length is always 40, matching the offset where bodies start. Bytes not set
        // here (6, 7, 9 to 15, 18, 19, 24 to 39) stay zero from allocation.
        Tool.setValue(out, 40, 2, 2);
        Tool.setValue(out, opCode, 4, 2);
        out[8] = 0x01;
        Tool.setValue(out, status, 16, 2);
        Tool.setValue(out, inputSize, 20, 4);
    }

    public static byte[] createUnLockMsg(Message inMsg, int serialNum)
    {
        byte[] rc = new byte[BASESIZE + 4];
        setHeader(inMsg.msg, rc, 0x015e, 4);
        Tool.setValue(rc, serialNum, 40, 4);
        setCRC(rc);
        return rc;
    }

    // Writes a little-endian CRC32 into the last four bytes; skipped when SSL is enabled.
    private static void setCRC(byte msg[])
    {
        // The AgentProperty value is re-read on every call. When SSL is enabled the trailer is
        // left as allocated, which is zero.
        if (Boolean.valueOf( (AgentProperty.getValue(AgentProperty.
            AGENT_SSLENABLE)))
            .booleanValue()) {
            return;
        }
        // The checksum covers everything before the trailer, so no byte may change after this
        // call.
        int len = msg.length - 4;
        CRC32 crc = new CRC32();
        crc.update(msg, 0, len);
        long rc = crc.getValue();
        for (int i = 0; i < 4; i++) {
            // Low byte first: a CRC of 0x12345678 is stored as 78 56 34 12.
            msg[len + i] = (byte) (rc & 0xFF);
            rc >>= 8;
        }
    }

    // Resolves the host part of a "host:port" string (the host may be an IPv6 address).
    private static byte[] toIPByte(String ip)
    {
        // If name resolution fails, this 4-byte zero array is returned.
        byte[] rc = new byte[4];
        // The string must contain ':'. Without one, lastIndexOf gives -1 and substring throws
        // outside the try.
        ip = ip.substring(0, ip.lastIndexOf(':'));
        try {
            rc = InetAddress.getByName(ip).getAddress();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    // Keeps the last four bytes of the address.
    private static byte[] getIpByteIn4(byte[] IP)
    {
        // A 4-byte address is returned as the same array, not a copy.
        if (IP.length == 4) {
            return IP;
        }
        byte[] rc = new byte[4];
        // Copies from the end, so a 16-byte address keeps bytes 12 to 15 (an IPv4-mapped IPv6
        // address yields its IPv4 part). An input shorter than four bytes is right-aligned with
        // leading zeros.
        for (int i = 3, pos = IP.length - 1; i >= 0 && pos >= 0; ) {
            rc[i--] = IP[pos--];
        }
        return rc;
    }
}
