/*
 * Keeps one FIX session's outgoing message history in a chain of fixed-size ByteBuffers taken from
 * the BufferManager, and drives the session-level logon, logout, test-request and sequence-reset
 * handshakes. Each write encodes or copies one message behind a 4-byte length header and records
 * its start and length as a MsgRef. It then advances the cursors over the chain: writePos and
 * transactionPos for writing and committing, visiblePos and readPos for what may be sent and what
 * has been sent, and ackPos for what is acknowledged. Sequence numbers come from list indices plus
 * messageSeqNumOffset, and release lets the manager reclaim the oldest buffer, dropping the
 * messages that start in it. The whole state, buffer bytes and cursors included, can be written by
 * store and rebuilt by the ObjectInputStream constructor.
 */
package se.fennevik.fixt.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fix.MsgLogger;
import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.Logout;
import se.fennevik.fix.messages.Reject;
import se.fennevik.fix.messages.SequenceReset;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TestRequest;
import se.fennevik.fix.messages.enumeration.GapFillFlag;
import se.fennevik.fix.messages.enumeration.ResetSeqNumFlag;
import se.fennevik.fix.messages.enumeration.SessionRejectReason;
import se.fennevik.fix.messages.enumeration.SessionStatus;
import se.fennevik.marketmodel.SessionLogoutStatus;
import se.fennevik.marketmodel.builder.EnumUtil;
import se.fennevik.util.NativeSystemTime;
import se.fennevik.util.TimeChecker;

/**
 * Acts as a BufferConsumer so the shared BufferManager can ask it for buffer counts and take back
 * its oldest buffer.
 */
public class Session implements BufferConsumer {

    private static final Logger log = LoggerFactory.getLogger(Session.class.getName());

	private final int bufferSize;
	private final BufferManager bufmgr;
	/**
	 * Appends at writePos, allocating buffers as it goes; fastOut wraps it so the encoder writes
	 * straight into the chain.
	 */
	private final SessionOutputStream out;
    private final FastOutputStream fastOut;
    /**
     * Its global MsgSeqNum dictionary entry is kept equal to the last stored sequence number by
     * dryRunEncoder.
     */
    private final FastCodec encoder;
    private final Com com;
    
    /**
     * One entry per stored message, in sequence order; entry i holds message messageSeqNumOffset +
     * i.
     */
    private final LinkedList<MsgRef> messages = new LinkedList<MsgRef>();
    /**
     * Sequence number of messages.get(0); release raises it as leading messages are dropped, so
     * the remaining entries keep their numbers.
     */
    private long messageSeqNumOffset = 1;
	/**
	 * Id for the next allocated ListElem; getLength and getBufCount count buffers by differences
	 * of these ids.
	 */
	private long nextListElemId;
	/**
	 * Head and tail of the buffer chain; both are null when no buffer is held.
	 */
	private ListElem first;
	private ListElem last;

    /**
     * Sequence number the remote side must send next; onMessageReceived accepts only exactly this
     * number.
     */
    private long nextExpectedSeqNum;
    /**
     * Starts true so the first logon asks for a sequence reset; cleared once a logon is accepted,
     * and login can set it again.
     */
    private boolean resetRequired = true;
    /**
     * Last sequence number made visible for sending.
     */
    private long visibleSeqNum;
    
    /**
     * End of the data that may be sent, which is the start of the message after visibleSeqNum.
     */
    private final ListRef visiblePos = new ListRef();
    /**
     * Position up to which the remote side has acknowledged; it follows readPos while
     * autoAcknowledge is on.
     */
    private final ListRef ackPos = new ListRef();
    /**
     * How far bytes have been handed to the channel.
     */
    private final ListRef readPos = new ListRef();
    /**
     * Where the next byte goes; it may rest at offset bufferSize until the next byte makes
     * allocCheck append a buffer.
     */
    private final ListRef writePos = new ListRef();
    /**
     * End of the last fully written message; rollbackTransaction returns writePos here, and
     * release will not give up the buffer it points into.
     */
    private final ListRef transactionPos = new ListRef();

    // When set (during logout), data is only transferred to the channel up to this position
    private ListRef preLimitPos;
    
    private Connection connection;
    private String label;
    private String localName;
    private String remoteName;
    private String userName;
    private String password;
    
    private boolean autoAcknowledge = true;
    private boolean important = false;
    private boolean disposed = false;

    /**
     * Wall-clock millis of the last non-empty channel write, or of the moment a connection was
     * attached.
     */
    private long lastChannelWriteTime;

    /**
     * Milliseconds; doLogon sends it divided by 1000, so 10000 goes out as HeartBtInt 10.
     */
    private long heartbeatInterval = 10000;
    private long testRequestInterval = 11000;
    private boolean isIgnoreTestRequest = false;

    public Session(Com com, String localName, String remoteName) {
        this.com = com;
        setLocalName(localName);
        setRemoteName(remoteName);
        bufmgr = com.getBufferManager();
        bufferSize = bufmgr.getBufferSize();
        out = new SessionOutputStream();
        fastOut = new FastOutputStream(out);
        encoder = com.createFastCodec();
        encoder.setAutoResetTID(true);
        // Registration comes before reset, whose allocCheck already allocates the first buffer
        // from this manager; load later fills that same buffer as buffer 0.
        bufmgr.register(this);
        reset();
    }

	/**
	 * Builds an empty session with null names, then overwrites every stored field from the stream;
	 * the read order must match store.
	 */
	public Session(Com com, ObjectInputStream is)
			throws IOException, ClassNotFoundException {
		this(com, null, null);
		load(is);
	}

	/**
	 * Writes settings, sequence state, every buffer's full bytes, each message's position and
	 * length, and the cursors, in the order load reads them. Cursors are saved as a buffer index
	 * plus offset, because ListElem objects cannot be referenced across runs.
	 */
	public void store(ObjectOutputStream os) throws IOException {
        os.writeObject(label);
        os.writeObject(localName);
        os.writeObject(remoteName);
        os.writeObject(userName);
        os.writeObject(password);
        
        os.writeBoolean(autoAcknowledge);
        os.writeBoolean(important);
        
        os.writeLong(nextExpectedSeqNum);
        os.writeBoolean(resetRequired);
        os.writeLong(messageSeqNumOffset);
        os.writeLong(visibleSeqNum);
        
        // Counted first because load needs the buffer count before the buffer data.
        int nBuffers = 0;
        for (ListElem e = first; e != null; e = e.next) {
            nBuffers++;
        }
        os.writeInt(nBuffers);
		if (log.isTraceEnabled())
			log.trace("ByteBuffer count stored: " + nBuffers);

		for (ListElem e = first; e != null; e = e.next) {
            ByteBuffer bb = e.buf;
			if (log.isTraceEnabled())
				log.trace("ByteBuffer: " + bb);
            // Position and limit are saved before rewind and the bulk get change them, so load can
            // put them back.
            os.writeInt(bb.position());
            os.writeInt(bb.limit());
            bb.rewind();
            int size = bb.capacity();
            byte[] buf = new byte[size];
            bb.get(buf, 0, size);
            // The whole capacity is saved, not just up to the limit, because messages and cursors
            // address buffers by absolute offsets.
            os.writeObject(buf);
			if (log.isTraceEnabled()) {
				log.trace("ByteBuffer stored.\n");
			}
        }

        // Each message is saved as its buffer index, offset and length.
        os.writeInt(messages.size());
        for (MsgRef msg : messages) {
            storeListRef(os, msg);
            os.writeInt(msg.length);
    		if (log.isTraceEnabled())
    			log.trace("Stored msg: " + dbgInfo(msg));
        }
        
        storeListRef(os, visiblePos);
        storeListRef(os, ackPos);
        storeListRef(os, readPos);
        storeListRef(os, writePos);
        storeListRef(os, transactionPos);
        // A flag tells load whether a logout limit follows.
        os.writeBoolean(preLimitPos != null);
        if (preLimitPos != null)
            storeListRef(os, preLimitPos);

		if (log.isDebugEnabled()) {
			log.debug("Stored session " + label + ", buffers: " + nBuffers
					+ ", messages: " + messages.size());
		}
    }

	/*
	 * Note: This function assumes that the buffer referenced by the
	 * ListRef belongs to the session. The buffer is stored as its position
	 * in the session's buffer list, followed by the offset.
	 */
    private void storeListRef(ObjectOutputStream os, ListRef ref) throws IOException {
        // A null ref becomes -1, which findListElem turns back into null.
        int position = findLinkPos(ref.ref);
        os.writeInt(position);
        os.writeInt(ref.offset);
		if (log.isTraceEnabled())
			log.trace("Store " + dbgInfo(ref));
    }
    
	/**
	 * Returns the index of elem in the chain counted from first, so the third buffer gives 2. A
	 * null elem gives -1, and an elem that is not in the chain throws.
	 */
	private int findLinkPos(ListElem elem) throws IOException {
		if (elem != null) {
			int position = 0;
			for (ListElem e = first; e != null;) {
				if (elem == e)
					return position;
				position++;
				e = e.next;
			}
			throw new IOException("Session in corrupt state. Cannot store it!");
		}
		return -1;
	}
    
    /**
     * Mirrors store field by field. Buffer 0 is the one reset already allocated in the
     * constructor, and each further buffer is appended with allocate, so list order and indices
     * match the stored ones.
     */
    private void load(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        label = loadString(is);
        localName = loadString(is);
        remoteName = loadString(is);

        userName = loadString(is);
        password = loadString(is);

        autoAcknowledge = is.readBoolean();
        important = is.readBoolean();

        nextExpectedSeqNum = is.readLong();
        resetRequired = is.readBoolean();
        messageSeqNumOffset = is.readLong();
        visibleSeqNum = is.readLong();

        int nBuffers = is.readInt();
        for (int i = 0; i < nBuffers; i++) {
            ListElem elem = (i == 0 ? first : allocate());
            int position = is.readInt();
            int limit = is.readInt();
            byte[] buf = (byte[]) is.readObject();
			if (log.isTraceEnabled())
				log.trace("Restore ByteBuffer " + i + "\nRef ListElem: " + elem
						+ "\nNext ListElem ID: " + nextListElemId + "\n");
            ByteBuffer bb = elem.buf;
            // clear comes before put so the bytes land from index 0 whatever state the buffer was
            // in; the stored position and limit are then put back.
            bb.clear();
            bb.put(buf, 0, buf.length);
            bb.position(position);
            bb.limit(limit);
			if (log.isTraceEnabled()) {
				log.trace("Restored " + elem);
			}
        }

        int size = is.readInt();
        while (size-- > 0) {
            // Created with a null ref; loadListRef fills in its buffer and offset.
            MsgRef msg = new MsgRef(null, 0, 0);
            loadListRef(is, msg);
            msg.length = is.readInt();
			if (log.isTraceEnabled())
				log.trace("Restored msg: " + dbgInfo(msg));
            messages.add(msg);
        }

        loadListRef(is, visiblePos);
        loadListRef(is, ackPos);
        loadListRef(is, readPos);
        loadListRef(is, writePos);
        loadListRef(is, transactionPos);
        if (is.readBoolean()) {
            preLimitPos = new ListRef();
            loadListRef(is, preLimitPos);
        }
        // Brings the encoder's MsgSeqNum dictionary value to the last restored sequence number, so
        // the next encode continues from it.
        dryRunEncoder(getNextSendSeqNum() - 1);

		if (log.isDebugEnabled()) {
			log.debug("Restored session " + label + ", buffers: " + nBuffers
					+ ", messages: " + messages.size());
		}
    }
    
    private void loadListRef(ObjectInputStream is, ListRef ref) throws IOException {
        int position = is.readInt();
        ref.ref = findListElem(position);
        ref.offset = is.readInt();
		if (log.isTraceEnabled())
			log.trace("Load " + dbgInfo(ref));
    }
    
    /**
     * Turns a stored object back into a String; null stays null.
     */
    private static String loadString(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        Object value = is.readObject();
        return (value != null ? value.toString() : null);
    }
    
	/**
	 * Walks position links from first. -1 gives null, and running off the chain before reaching
	 * position throws.
	 */
	private ListElem findListElem(int position) throws IOException {
		if (position != -1) {
			ListElem e = first;
			for (int i = 0; i < position; i++) {
				if (e == null)
					throw new IOException(
							"Corrupt session data on disk. Cannot restore!");
				e = e.next;
			}
			return e;
		}
		return null;
	}

	/**
	 * Debug text for a message; its next value is offset plus length, which can exceed bufferSize
	 * when the message runs into following buffers.
	 */
	private String dbgInfo(MsgRef msg) throws IOException {
		return "Msg [link id: "
				+ msg.ref.id
				+ " (link pos: "
				+ findLinkPos(msg.ref)
				+ ") off: "
				+ Integer.toHexString(msg.offset)
				+ " len: "
				+ Integer.toHexString(msg.length)
				+ " next: "
				+ Integer.toHexString(msg.offset + msg.length)
				+ "]";
	}

	/**
	 * Debug text for a cursor, with dashes when it has no buffer.
	 */
	private String dbgInfo(ListRef ref) throws IOException {
		return "LRef [link id: "
				+ (ref.ref != null ? String.valueOf(ref.ref.id) : "-")
				+ " (link pos: "
				+ (ref.ref != null ? Integer.toHexString(findLinkPos(ref.ref))
						: "-") + ") off: " + Integer.toHexString(ref.offset) + "]";
	}

    public void login(SocketAddress address, boolean reset) throws IOException {
        login(address, reset, null);
    }

    /**
     * Refuses while a connection exists. The reset request is ORed into resetRequired, so a call
     * with reset false does not clear a pending reset. A reset empties the history and restarts
     * both sequence numbers at 1 before any nextExpectedSeqNum override applies. The channel is
     * non-blocking with Nagle's algorithm off, and this.connection is not assigned here; the new
     * Connection is only given this session.
     */
    public void login(SocketAddress address, boolean reset, Long nextExpectedSeqNum) throws IOException {
        if (connection != null)
            throw new IOException("Already connected; conn=" + connection);
        resetRequired = resetRequired || reset;
        if (resetRequired)
            reset();
        if (nextExpectedSeqNum != null)
            setNextExpectedSeqNum(nextExpectedSeqNum);
        SocketChannel channel = SocketChannel.open();
        channel.configureBlocking(false);
        channel.socket().setTcpNoDelay(true);
        Connection conn = new Connection(channel, com.getBufferManager(), com);
        conn.connect(address, this);
    }
    
    /**
     * @return the sending-side heartbeat interval in millis
     */
    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /**
     * Configure the sending-side heartbeat interval, in milliseconds.
     */
    public void setHeartbeatInterval(long heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    /**
     * @return the receiving-side test request interval in millis
     */
    public long getTestRequestInterval() {
        return testRequestInterval;
    }

    /**
     * Configure the receiving-side test request interval, in milliseconds.
     */
    public void setTestRequestInterval(long testRequestInterval) {
        this.testRequestInterval = testRequestInterval;
    }
    
    /**
     * Ignore test requests from the remote side.
     */
    public boolean isIgnoreTestRequest() {
        return isIgnoreTestRequest;
    }

    /**
     * Ignore test requests from the remote side.
     * 
     * @param isIgnoreTestRequest
     *            boolean
     */
    public void setIgnoreTestRequest(boolean isIgnoreTestRequest) {
        this.isIgnoreTestRequest = isIgnoreTestRequest;
    }
 
    /**
     * Disconnect locally; the argument is ignored.
     */
    @Deprecated
    public void disconnect(DisconnectStatus notused) {
    	disconnect();
    }
    
    /**
     * Disconnect locally.
     */
    public void disconnect() {
    	_disconnect(DisconnectStatus.LOCAL_DISCONNECT);
    }
    
    /**
     * Does nothing while no connection is attached.
     */
    private void _disconnect(DisconnectStatus reason) {
        if (connection == null)
            return;
        connection.disconnect(reason);
    }

    /**
     * Allowed only while connected and while the connection permits starting a logout. A gap fill
     * is stored under the next number, and the Logout carries that same number but is handed to
     * doLogoutInitiator instead of being stored.
     */
    public void logout() throws IOException {
    	if(connection==null)
    		throw new IOException("Not connected");
    	if (!connection.canLogoutInitiator())
            throw new IOException("Logout cannot be initated in this state: " + connection.getSessionState());
        long seqNum = writeGapFill();
        // preLimitPos points at the start of the gap fill, so transferToChannel sends only what
        // was stored before it.
        setPreLimitSeqNum(seqNum);
        Logout logout = new Logout();
        logout.setSenderCompID(localName);
        logout.setTargetCompID(remoteName);
        logout.setMsgSeqNum(seqNum);
        logout.setSendingTime(NativeSystemTime.getSystemTimeMicros());
        connection.doLogoutInitiator(logout);
    }
    
    /**
     * OFFLINE when no connection is attached, otherwise the connection's own state.
     */
    public SessionState getState() {
    	if(connection==null)
    		return SessionState.OFFLINE;
    	return connection.getSessionState();
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("Session[");
        str.append(localName).append(":").append(remoteName);
        return str.append("]").toString();
    }
    
    /**
     * Same text as toString plus a trailing space, for prefixing log lines.
     */
    public final String logPrefix() {
        StringBuilder str = new StringBuilder();
        str.append("Session["); //$NON-NLS-1$
        str.append(localName).append(":").append(remoteName); //$NON-NLS-1$
        return str.append("] ").toString(); //$NON-NLS-1$
    }

    public long getNextExpectedSeqNum() {
        return nextExpectedSeqNum;
    }
    
    public void setNextExpectedSeqNum(long nextExpectedSeqNum) {
        this.nextExpectedSeqNum = nextExpectedSeqNum;
    }
    
    /**
     * One past the last stored number; with offset 5 and three stored messages it is 8.
     */
    public long getNextSendSeqNum() {
        return messageSeqNumOffset + messages.size();
    }

    /**
     * Mark buffers as free and reset reads/writes 
     */
    private void reset() {
        // Restarts both directions at sequence number 1.
        reset(1, 1);
    }

    /**
     * Mark buffers as free and reset reads/writes 
     */
    private void reset(long nextSendSeqNum, long nextRecvSeqNum) {
        nextExpectedSeqNum = nextRecvSeqNum;
        
        // All cursors go to null before every buffer is handed back, so no cursor is left pointing
        // into a freed buffer.
        messages.clear();
        visiblePos.set(null, 0);
        readPos.set(null, 0);
        ackPos.set(null, 0);
        writePos.set(null, 0);
        transactionPos.set(null, 0);

        while (first != null) {
            bufmgr.free(first.buf);
            first = first.next;
        }
        last = null;
        
        messageSeqNumOffset = nextSendSeqNum;
        // The encoder is told nextSendSeqNum - 1, the number before the first one to be written.
        dryRunEncoder(nextSendSeqNum - 1);

        // Leaves writePos on a freshly allocated empty buffer, so the chain is not empty after a
        // reset.
        out.allocCheck();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getUserName() {
        // Falls back to localName when no user name was set.
        if (userName == null)
            return localName;
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    Connection getConnection() {
        return connection;
    }

    /**
     * A new connection restarts the write clock, so getLastChannelWriteTime begins at connect
     * time. Detaching drops any logout limit, so sending is bounded by visiblePos again.
     */
    void setConnection(Connection connection) {
        if (connection != null) {
            lastChannelWriteTime = System.currentTimeMillis();
        } else {
            clearPreLimit();
        }
        this.connection = connection;
    }

    /**
     * Talk to the encoder to progress sequence numbers in the encoder template 
     */
    private void dryRunEncoder(long msgSeqNum) {
		// Sets the dictionary value without encoding anything; callers pass the last stored number
		// so the next encode follows from it.
		encoder.setDictionaryValue("global", "MsgSeqNum", msgSeqNum);
    }

    /**
     * Moves visiblePos to the end of msgSeqNum, which is the start of msgSeqNum + 1, and enables
     * writing on the connection. When msgSeqNum is neither stored nor the last stored one,
     * visiblePos becomes null.
     */
    private void setVisibleSeqNum(long msgSeqNum) {
        visibleSeqNum = msgSeqNum;
        if (setToMsgSeqNum(visiblePos, msgSeqNum + 1))
        {
            if (connection != null)
                connection.setWriteEnabled(true);
        } else {
            visiblePos.set(null, 0);
        }
    }
    
    /**
     * Points ref at the start of message msgSeqNum, or at the end of the last message when
     * msgSeqNum is one past it. Returns false otherwise, including when nothing is stored, and
     * leaves ref untouched in that case.
     */
    private boolean setToMsgSeqNum(ListRef ref, long msgSeqNum) {
        int index = (int) (msgSeqNum - messageSeqNumOffset);
        if (index >= 0 && index < messages.size()) {
            ref.set(messages.get(index));
        } else if (index == messages.size() && !messages.isEmpty()) {
            // Advancing to the end
            MsgRef msgRef = messages.get(index - 1);
            ref.set(msgRef);
            int len = msgRef.length;
            while (len > 0) {
                if (ref.offset == bufferSize) {
                    ref.ref = ref.ref.next;
                    ref.offset = 0;
                }
                int skipLen = bufferSize - ref.offset;
                if (skipLen > len)
                    skipLen = len;
                ref.offset += skipLen;
                len -= skipLen;
            }
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * Length of a stored message including its 4-byte header, or -1 when it is not stored.
     */
    private int getMessageSize(long msgSeqNum) {
        int index = (int) (msgSeqNum - messageSeqNumOffset);
        if (index >= 0 && index < messages.size()) {
            return messages.get(index).length;
        }
        return -1;
    }
    
    /**
     * Skips the 4-byte length and the presence map, reads the template id, and asks com whether
     * that TID is one not to resend. Throws for numbers outside the stored range.
     */
    boolean isNoResendMessage(long msgSeqNum) throws IOException {
        int index = (int) (msgSeqNum - messageSeqNumOffset);
        if (index < 0 || index >= messages.size())
            throw new IllegalArgumentException("Illegal MsgSeqNum " + msgSeqNum);
        MsgRef mr = messages.get(index);
        SessionInputStream in = new SessionInputStream(mr.ref, mr.offset, mr.length, bufferSize);
        FastInputStream fastIn = new FastInputStream(in);
        in.skip(4);
        fastIn.skipValue();
        long tid = fastIn.readUInt64();
        return com.isNoResendTID(tid);
    }

    /**
     * Copies stored message msgSeqNum to targetOut with a rebuilt header. The stored presence map
     * and TID are read, bit 1 of the map is set, and msgSeqNum is written after the TID. The new
     * length is the stored length minus its 4-byte header plus the bytes msgSeqNum takes, encoded
     * as write encodes it. The rest of the body is then copied buffer by buffer.
     */
    void getMessage(long msgSeqNum, OutputStreamEx targetOut) throws IOException {
        int index = (int) (msgSeqNum - messageSeqNumOffset);
        if (index < 0 || index >= messages.size())
            throw new IllegalArgumentException("No such message: " + msgSeqNum);
        MsgRef msgRef = messages.get(index);
        SessionInputStream tmpIn = new SessionInputStream(msgRef.ref, msgRef.offset, msgRef.length, bufferSize);
        FastInputStream tmpFastIn = new FastInputStream(tmpIn);
        tmpFastIn.skip(4);
        BitSet pmap = tmpFastIn.readPresenceMap();
        long tid = tmpFastIn.readUInt64();
        
        // Extra header (length, SeqNum pmap)
        int len = msgRef.length - 4;
        len += FastOutputStream.sizeOfUInt64(msgSeqNum);
        // Four 7-bit groups, most significant first, with the stop bit 0x80 on the last; a length
        // of 300 gives 0x00 0x00 0x02 0xAC.
        targetOut.write((len >> 21) & 0x7f);
        targetOut.write((len >> 14) & 0x7f);
        targetOut.write((len >> 7) & 0x7f);
        targetOut.write(len & 0x7f | 0x80);
        FastOutputStream tmpFastOut = new FastOutputStream(targetOut);
        pmap.set(1);
        tmpFastOut.writePresenceMap(pmap);
        tmpFastOut.writeUInt64(tid);
        tmpFastOut.writeUInt64(msgSeqNum);
        tmpFastOut.flush();

        // tmpIn now sits just after the TID; its element, offset and remaining length give where
        // the untouched body starts.
        len = tmpIn.getLength();
        int offset = tmpIn.getOffset();
        ListElem elem = tmpIn.getListElem();
        while (len > 0) {
            // When offset is exactly bufferSize this chunk is empty, and the loop just steps to
            // the next buffer.
            int bufLen = bufferSize - offset;
            if (bufLen > len)
                bufLen = len;
            ByteBuffer buf = elem.buf;
            buf.limit(offset + bufLen);
            buf.position(offset);
            try
            {
                targetOut.write(buf);
            }
            finally
            {
                // clear restores the full limit, which the absolute puts in SessionOutputStream
                // depend on, even when the write throws.
                buf.clear();
            }
            offset = 0;
            len -= bufLen;
            elem = elem.next;
        }
    }

    private void commitTransaction() {
        // Marks everything up to writePos as committed.
        transactionPos.set(writePos); 
    }

    /**
     * Drops what a failed write left after transactionPos, with the buffers it took, and puts the
     * encoder's MsgSeqNum back to the last stored number.
     */
    private void rollbackTransaction() {
        writePos.set(transactionPos);
        // With transactionPos unset, freeing starts at first and the chain ends up empty;
        // otherwise the committed buffer becomes last.
        for (ListElem elem = (transactionPos.ref != null ? transactionPos.ref.next : first); elem != null; elem = elem.next)
            bufmgr.free(elem.buf);
        if (transactionPos.ref != null)
            transactionPos.ref.next = null;
        else
            first = null;
        last = transactionPos.ref;
        dryRunEncoder(nextMsgSeqNum() - 1);
    }

    /**
     * Places readPos at the start of msgSeqNum, the next message to send, and with autoAcknowledge
     * moves ackPos along. If nothing is visible yet, visibility is set to msgSeqNum - 1, which
     * leaves visiblePos equal to readPos. Numbers that are neither stored nor one past the last
     * throw.
     */
    public void setReadSeqNum(long msgSeqNum) {
        if (setToMsgSeqNum(readPos, msgSeqNum)) {
            if (autoAcknowledge)
                ackPos.set(readPos);
            if (visiblePos.ref == null)
                setVisibleSeqNum(msgSeqNum - 1);
        } else {
            throw new IllegalArgumentException("Illegal msgSeqNum: " + msgSeqNum);
        }
    }

    /**
     * @return true if msgSeqNum was a valid acknowledge target
     */
    public boolean setAckSeqNum(long msgSeqNum) {
        // ackPos goes to the end of msgSeqNum, so acknowledging the last stored number is
        // accepted.
        return setToMsgSeqNum(ackPos, msgSeqNum + 1);
    }

    public void setAutoAcknowledge(boolean autoAcknowledge) {
        this.autoAcknowledge = autoAcknowledge;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    @Override
    public boolean isImportant() {
        return important;
    }
    
    /**
     * Limits channel transfer to stop at the start of msgSeqNum; the number must be stored or one
     * past the last.
     */
    protected void setPreLimitSeqNum(long msgSeqNum) {
        if (preLimitPos == null)
            preLimitPos = new ListRef();
        if (!setToMsgSeqNum(preLimitPos, msgSeqNum))
            throw new IllegalArgumentException("Illegal msgSeqNum: " + msgSeqNum);
    }
    
    protected void clearPreLimit() {
        preLimitPos = null;
    }

    /**
     * -1 when nothing is stored; release raises the minimum as old buffers are reclaimed.
     */
    public long getMinMsgSeqNum() {
        if (messages.isEmpty())
            return -1;
        return messageSeqNumOffset;
    }
    
    public long getMaxMsgSeqNum() {
        if (messages.isEmpty())
            return -1;
        return messageSeqNumOffset + messages.size() - 1;
    }

    private long nextMsgSeqNum() {
        return messageSeqNumOffset + messages.size();
    }

    public long getVisibleSeqNum() {
        return visibleSeqNum;
    }

    /**
     * Sends at most the part of one buffer between readPos and the limit, which is the logout
     * limit if set and otherwise visiblePos. readPos then advances by what the channel accepted. A
     * readPos resting at a buffer's end first moves to the next buffer's start. Returns 0 without
     * touching the channel when there is nothing to send.
     */
    public int transferToChannel(WritableByteChannel channel) throws IOException {
    	ListRef limitPos = (preLimitPos != null ? preLimitPos : visiblePos);
        if (readPos.equals(limitPos))
            return 0;
        if (readPos.offset == bufferSize)
            readPos.set(readPos.ref.next, 0);
        ByteBuffer buf = readPos.ref.buf;
        // Inside the limit's buffer, sending stops at its offset; an earlier buffer is sent to its
        // end, because the limit lies further on.
        if (readPos.ref == limitPos.ref)
            buf.limit(limitPos.offset);
        else // implies readPos.ref.next != null
            buf.limit(bufferSize);
        buf.position(readPos.offset);
        int written;
        try {
	        written = channel.write(buf);
            // Updated only when write returns, so a throwing write leaves readPos where it was.
            readPos.offset = buf.position();
        } finally {
            buf.clear();
        }

    	if (autoAcknowledge)
            ackPos.set(readPos);
        
        if (written > 0)
        	lastChannelWriteTime = System.currentTimeMillis();
        return written;
    }

    /**
     * True while readPos has not reached the active limit, chosen the same way as in
     * transferToChannel.
     */
    public boolean hasChannelData() {
    	ListRef limitPos = (preLimitPos != null ? preLimitPos : visiblePos);
        return !readPos.equals(limitPos);
    }

    public long getLastChannelWriteTime() {
        return lastChannelWriteTime;
    }

    /**
     * Stores bytes already encoded by the caller as the next message, without adding a header. It
     * then advances the encoder, visibility and commit point as write does.
     */
    public void writeFastMessage(byte[] bytesToSend) throws IOException {
    	MsgRef msgPos = new MsgRef(writePos);
    	out.write(bytesToSend);
        msgPos.length = getLength(msgPos, writePos);
        long seqNum = nextMsgSeqNum();
        messages.add(msgPos);
        dryRunEncoder(seqNum);
        setVisibleSeqNum(seqNum);
        commitTransaction();
    }

    /**
     * Stamps the next sequence number and the sending time, fills in missing comp and sub ids, and
     * encodes after 4 reserved bytes. The length bytes, the MsgRef, visibility and the commit
     * follow only a successful encode. A failed encode therefore adds no message, and its number
     * is used again by the next write.
     */
    public long write(StandardHeader msg) throws IOException {
        msg.setMsgSeqNum(nextMsgSeqNum());
        msg.setSendingTime(NativeSystemTime.getSystemTimeMicros());
        if (msg.getSenderCompID() == null)
            msg.setSenderCompID(localName);
        if (msg.getSenderSubID() == null)
            msg.setSenderSubID(userName);
        if (msg.getTargetCompID() == null)
            msg.setTargetCompID(remoteName);
        if (MsgLogger.getLogger(msg).isDebugEnabled())
            MsgLogger.getLogger(msg).debug(logPrefix() + "write: " + msg); //$NON-NLS-1$
        MsgRef msgPos = new MsgRef(writePos);
        // Reserves the length header, which may start a new buffer.
        out.skip(4);
        try {
            encoder.encodeMessage(msg, fastOut);
            fastOut.flush();
        } catch (IOException | RuntimeException e) {
            // Discards the partial bytes and buffers and resets the encoder's MsgSeqNum before
            // rethrowing.
            rollbackTransaction();
            throw e;
        }
        msgPos.length = getLength(msgPos, writePos);
        int len = msgPos.length - 4;
        // A separate cursor keeps writePos at the message end while the header is back-filled;
        // reWrite crosses into the next buffer if the header straddles one.
        ListRef tmpPos = new ListRef(msgPos);
        out.reWrite(tmpPos, (len >> 21) & 0x7f);
        out.reWrite(tmpPos, (len >> 14) & 0x7f);
        out.reWrite(tmpPos, (len >> 7) & 0x7f);
        out.reWrite(tmpPos, (len & 0x7f) | 0x80);
        messages.add(msgPos);
        setVisibleSeqNum(msg.getMsgSeqNum());
        commitTransaction();
        return msg.getMsgSeqNum();
    }
    
    /**
     * Appends a byte-for-byte copy of another session's stored message msgSeqNum as this session's
     * next message, without re-encoding it. The source's buffers are read through their position
     * and limit and cleared after each chunk.
     */
    public long write(Session source, long msgSeqNum) {
        long newMsgSeqNum = nextMsgSeqNum();
        if (log.isTraceEnabled())
            log.trace(logPrefix() + "write: < copy of " + msgSeqNum + " from " + source.logPrefix() + " > with new MsgSeqNum=" + newMsgSeqNum);
        MsgRef msgPos = new MsgRef(writePos);
        int index = (int) (msgSeqNum - source.messageSeqNumOffset);
        if (index < 0 || index >= source.messages.size())
            throw new IllegalArgumentException("No such message: " + msgSeqNum);
        MsgRef srcRef = source.messages.get(index);
        msgPos.length = srcRef.length;
        int len = srcRef.length;
        int offset = srcRef.offset;
        ListElem elem = srcRef.ref;
        while (len > 0) {
            int bufLen = source.bufferSize - offset;
            if (bufLen > len)
                bufLen = len;
            ByteBuffer buf = elem.buf;
            buf.limit(bufLen + offset);
            buf.position(offset);
            out.write(buf);
            buf.clear();
            offset = 0;
            len -= bufLen;
            elem = elem.next;
        }
        messages.add(msgPos);
        // The encoder is told the new number because no encode moved its dictionary.
        dryRunEncoder(newMsgSeqNum);
        setVisibleSeqNum(getMaxMsgSeqNum());
        commitTransaction();
        return newMsgSeqNum;
    }

    /**
     * Stores a SequenceReset gap fill at the next number, with NewSeqNo one past it, and returns
     * that number. Callers reuse the number for a Logon or Logout sent outside the stored history,
     * so a later copy of that slot by getMessage yields the gap fill.
     */
    private long writeGapFill() throws IOException {
        long seqNum = nextMsgSeqNum();
        SequenceReset gapFill = new SequenceReset();
        gapFill.setGapFillFlag(GapFillFlag.GapFill);
        gapFill.setNewSeqNo(seqNum + 1);
        gapFill.setSenderCompID(getLocalName());
        gapFill.setTargetCompID(getRemoteName());
        write(gapFill);
        return seqNum;
    }
    
    /**
     * Checks the SendingTime of an incoming Logon, only warning on a problem. It then checks the
     * username against remoteName and the credentials with com, disconnecting on failure. The
     * acceptor transition is tried first and then the initiator one; a Logon in any other state
     * disconnects. Each path builds a DoLogonReply for onDoLogonReply. Apart from the SendingTime
     * warning, nothing happens without a connection.
     */
    protected final void onLogon(Logon msg) throws IOException {
        String sendingTimeLogMessage = TimeChecker.check(NativeSystemTime.getSystemTimeMicros(), msg.getSendingTime());
        if (sendingTimeLogMessage.length() != 0) {
            log.warn(logPrefix() + "SendingTime " + sendingTimeLogMessage + "; msg=" + msg); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if(connection!=null) {
            // Handshake: Username
            if (msg.getUsername() != null && !msg.getUsername().equals(remoteName)) {
                if (log.isInfoEnabled())
                    log.info(logPrefix() + "Got Logon with username '" + msg.getUsername() + "' (expected '" + remoteName + "'); disconnecting; msg=" + msg); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                connection.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
            // Handshake: Password
            } else if (!com.authenticate(msg.getUsername(), msg.getPassword())) {
                if (log.isInfoEnabled())
                    log.info(logPrefix() + "Got Logon with invalid username or password; disconnecting; msg=" + msg); //$NON-NLS-1$
                connection.disconnect(DisconnectStatus.AUTHENTICATION_FAILED);

            // Acceptor: login
            } else if (connection.tryLogonAcceptor()) {
                // A reset Logon is accepted only with MsgSeqNum 1 and NextExpectedMsgSeqNum 1;
                // otherwise the reply is a rejection with no session status.
                if(msg.getResetSeqNumFlag()==ResetSeqNumFlag.Reset) {
                    DoLogonReply doReply = new DoLogonReply();
                    doReply.setRemoteName(remoteName);
                    if(msg.getMsgSeqNum()==1L && msg.getNextExpectedMsgSeqNum()==1L) {
                        doReply.setRemoteNextExpectedMsgSeqNum(msg.getNextExpectedMsgSeqNum());
                        doReply.setAction(0);
                        doReply.setResetSeqNumFlag('Y');
                    } else {
                        if (log.isInfoEnabled())
                            log.info(logPrefix() + "Got Logon with reset flag but MsgSeqNum and/or NextExpectedMsgSeqNum is incorrect (not 1). Disconnecting. Msg: " + msg); //$NON-NLS-1$
                        doReply.setAction(1);
                    }
                    onDoLogonReply(doReply);
                    
                } else {
                    DoLogonReply doReply = new DoLogonReply();
                    doReply.setRemoteName(remoteName);
                    // The remote may resume anywhere from the oldest stored number up to the next
                    // number to be sent; with nothing stored the range is that single next number.
                    long maxHist = getNextSendSeqNum();
                    long minHist = getMinMsgSeqNum();
                    if(minHist==-1L)
                        minHist = maxHist;
                    
                    // Checks run in this order. With no reset pending, 5 to 9 stored and 10 next,
                    // a NextExpectedMsgSeqNum of 11 gives status 102, 3 gives 100, and 7 is
                    // accepted, while a MsgSeqNum below nextExpectedSeqNum gives 101. A Logon
                    // carrying exactly the expected number counts as received; a higher one leaves
                    // nextExpectedSeqNum unchanged.
                    if(resetRequired && (msg.getMsgSeqNum()!=1L || msg.getNextExpectedMsgSeqNum()!=1L)) {
                        doReply.setAction(1);
                        doReply.setLogoutSessionStatus(103);
                    } else if(msg.getMsgSeqNum()<getNextExpectedSeqNum()) {
                        doReply.setAction(1);
                        doReply.setLogoutSessionStatus(101);
                    } else if(msg.getNextExpectedMsgSeqNum()>maxHist) {
                        doReply.setAction(1);
                        doReply.setLogoutSessionStatus(102);
                    } else if(msg.getNextExpectedMsgSeqNum()<minHist) {
                        doReply.setAction(1);
                        doReply.setLogoutSessionStatus(100);
                    } else {
                        doReply.setAction(0);
                        doReply.setRemoteNextExpectedMsgSeqNum(msg.getNextExpectedMsgSeqNum());
                        if(msg.getMsgSeqNum()==nextExpectedSeqNum)
                            doReply.setLocalNextExpectedMsgSeqNum(nextExpectedSeqNum+1);
                    }
                    onDoLogonReply(doReply);
                }

            } else if (connection.tryLogonInitiator()) {
                // Initiator: logon-reply
                DoLogonReply doReply = new DoLogonReply();
                doReply.setRemoteName(remoteName);
                // A reset reply is valid only if this side asked for one. It must be MsgSeqNum 1
                // expecting 2, because this side's Logon, sent after login's reset, already used
                // number 1.
                boolean msgReset = (msg.getResetSeqNumFlag()==ResetSeqNumFlag.Reset);
                if(msgReset) {
                    if(!resetRequired) {
                        if (log.isInfoEnabled())
                            log.info(logPrefix() + "Got Logon reply with reset flag (not expected). Disconnecting. Msg: " + msg); //$NON-NLS-1$
                        connection.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
                        return;
                    }
                    if(msg.getMsgSeqNum()!=1L || msg.getNextExpectedMsgSeqNum()!=2L) {
                        if (log.isInfoEnabled())
                            log.info(logPrefix() + "Got Logon with reset flag but incorrect MsgSeqNum (expected 1) and/or NextExpectedMsgSeqNum (expected 2). Disconnecting. Msg: " + msg); //$NON-NLS-1$
                        connection.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
                        return;
                    }
                    doReply.setAction(2);
                    doReply.setResetSeqNumFlag('Y');
                    doReply.setRemoteNextExpectedMsgSeqNum(msg.getNextExpectedMsgSeqNum());
                    doReply.setLocalNextExpectedMsgSeqNum(2L);
                } else {
                    if(resetRequired) {
                        if (log.isInfoEnabled())
                            log.info(logPrefix() + "Got Logon reply without reset flag (expected). Disconnecting. Msg: " + msg); //$NON-NLS-1$
                        connection.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
                        return;
                    }
                    // Same resume range as the acceptor path, but a failed check disconnects
                    // instead of replying with a Logout.
                    long maxHist = getNextSendSeqNum();
                    long minHist = getMinMsgSeqNum();
                    if(minHist==-1L)
                        minHist = maxHist;
                    if(msg.getMsgSeqNum()<getNextExpectedSeqNum()) {
                        if (log.isInfoEnabled())
                            log.info(logPrefix() + "Got Logon reply with MsgSeqNum too low (<" + getNextExpectedSeqNum() + "). Disconnecting. Msg: " + msg); //$NON-NLS-1$
                        connection.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
                        return;
                    } else if(msg.getNextExpectedMsgSeqNum()>maxHist) {
                        if (log.isInfoEnabled())
                            log.info(logPrefix() + "Got Logon reply with NextExpectedMsgSeqNum too high (>" + maxHist + "). Disconnecting. Msg: " + msg); //$NON-NLS-1$
                        connection.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
                        return;
                    } else if(msg.getNextExpectedMsgSeqNum()<minHist) {
                        if (log.isInfoEnabled())
                            log.info(logPrefix() + "Got Logon reply with NextExpectedMsgSeqNum too low (<" + minHist + "), history not available. Disconnecting. Msg: " + msg); //$NON-NLS-1$
                        connection.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
                        return;
                    }
                    doReply.setAction(2);
                    doReply.setRemoteNextExpectedMsgSeqNum(msg.getNextExpectedMsgSeqNum());
                    if(msg.getMsgSeqNum()==nextExpectedSeqNum)
                        doReply.setLocalNextExpectedMsgSeqNum(nextExpectedSeqNum+1L);
                }
                
                onDoLogonReply(doReply);

            } else {
                if (log.isInfoEnabled())
                    log.info(logPrefix() + "Got Logon when already logged in; disconnecting; msg=" + msg); //$NON-NLS-1$
                connection.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
            }
        }
    }
    
    private final void onDoLogonReply(DoLogonReply doReply) throws IOException {
        // 'Y' is the ResetSeqNumFlag value set by the reset branches above. Action 0 is acceptor
        // accept, 1 is reject with Logout, 2 is initiator accept.
        boolean reset = (doReply.getResetSeqNumFlag()=='Y');
        if (doReply.getAction() == 0) {
            // Acceptor: logon accepted
            if(reset)
                reset(1, 2);
            // Stores a gap fill at the next outgoing number before the connection completes the
            // acceptor reply.
            writeGapFill();
            resetRequired = false;
            if(doReply.getLocalNextExpectedMsgSeqNum()!=null)
                nextExpectedSeqNum = doReply.getLocalNextExpectedMsgSeqNum();
            if(connection!=null) {
                try {
                    connection.doLogonReplyAcceptor(doReply);
                } catch(IOException e) {
                    connection.disconnect(DisconnectStatus.GENERIC_IO_ERROR);
                    return;
                }
            }
        } else if(doReply.getAction() == 1) {
            // Logon rejected: send logout
            long msgSeqNum = writeGapFill();
            if(connection!=null) {
                Logout logout = new Logout();
                logout.setSenderCompID(localName);
                logout.setTargetCompID(remoteName);
                logout.setMsgSeqNum(msgSeqNum);
                logout.setSendingTime(NativeSystemTime.getSystemTimeMicros());
                logout.setSessionStatus(SessionStatus.getSessionStatusByValue(doReply.getLogoutSessionStatus()));
                // Reset-flag rejections carry no status and so get no text.
                if(doReply.getLogoutSessionStatus() != null) {
                    switch(doReply.getLogoutSessionStatus()) {
                        case 100:
                            logout.setText("NextExpectedMsgSeqNum too low (<" + getMinMsgSeqNum() + ")");
                            break;
                        case 101:
                            logout.setText("MsgSeqNum too low (<" + getNextExpectedSeqNum() + ")");
                            break;
                        case 102:
                            logout.setText("NextExpectedMsgSeqNum too high (>" + msgSeqNum + ")");
                            break;
                        case 103:
                            logout.setText("Session has been reset");
                            break;
                    }
                }
                log.warn(logPrefix() + "Unable to resume connection: " + logout.getText() + ". Sending logout.");
                connection.writeHandshake(logout);
                connection.setWriteEnabled(true);
            }
        } else if(doReply.getAction() == 2) {
            // Initiator: logon reply accepted
            if(doReply.getLocalNextExpectedMsgSeqNum()!=null)
                nextExpectedSeqNum = doReply.getLocalNextExpectedMsgSeqNum();
            resetRequired = false;
            if(connection!=null) {
                try {
                    connection.doLogonReplyInitiator(doReply);
                } catch(IOException e) {
                    connection.disconnect(DisconnectStatus.GENERIC_IO_ERROR);
                    return;
                }
            }
        } else {
            log.error(logPrefix() + "Got DoLogonReply with unknown action: " + doReply);
            if(connection!=null)
                connection.disconnect(DisconnectStatus.GENERIC_IO_ERROR);
        }
    }

    /**
     * Maps the FIX SessionStatus to a logout reason, keeping null when it is absent or cannot be
     * mapped. A Logout answering our own logout, or arriving during login, is reported to com and
     * ends the connection. Otherwise, when the connection allows it, a reply Logout is prepared as
     * in logout and handed to doLogoutAcceptor.
     */
    protected final void onLogout(Logout msg) throws IOException {
    	SessionLogoutStatus reason = null;
    	if (msg.getSessionStatus() != null)
    	{
    		try {
    			reason = EnumUtil.sessionStatusFromFix(msg.getSessionStatus());
    		} catch (IllegalArgumentException e) {
    			log.warn("Error in logout message", e);
    		}
    	}
        if(connection==null) {
            com.onLogout(this, reason);
        } else if(connection.isLogoutInitiatorInProgress()) {
            com.onLogout(this, reason);
            connection.disconnect(DisconnectStatus.LOGOUT);
        } else if(connection.getSessionState() == SessionState.LOGGING_IN) {
            com.onLogout(this, reason);
            connection.disconnect(DisconnectStatus.LOGOUT);
        } else if(connection.canLogoutAcceptor()){
            final long seqNum = writeGapFill();
            setPreLimitSeqNum(seqNum);
            Logout logout = new Logout();
            logout.setSenderCompID(localName);
            logout.setTargetCompID(remoteName);
            logout.setMsgSeqNum(seqNum);
            logout.setSendingTime(NativeSystemTime.getSystemTimeMicros());
            connection.doLogoutAcceptor(logout);
        }
    }

    /**
     * Sends the initiator's Logon outside the stored history, numbered by a stored gap fill. It
     * asks the remote to resume at nextExpectedSeqNum and requests a reset while one is pending.
     */
    protected final void doLogon() throws IOException {
        long msgSeqNum = writeGapFill();
        if (connection != null) {
            Logon logon = new Logon();
            logon.setSenderCompID(getLocalName());
            logon.setTargetCompID(getRemoteName());
            logon.setUsername(getUserName());
            logon.setPassword(password);
            logon.setSendingTime(NativeSystemTime.getSystemTimeMicros());
            logon.setDefaultApplVerID("FIXLatest");
            logon.setMsgSeqNum(msgSeqNum);
            logon.setNextExpectedMsgSeqNum(getNextExpectedSeqNum());
            logon.setHeartBtInt((int) (getHeartbeatInterval() / 1000));
            if (resetRequired)
                logon.setResetSeqNumFlag(ResetSeqNumFlag.Reset);
            connection.writeHandshake(logon);
            connection.setWriteEnabled(true);
            connection.tryDoLogonInitiator();
        }
    }

    /**
     * Unless ignoring is configured, answers with a Heartbeat that echoes TestReqID and swaps
     * sender and target ids. The Heartbeat is stored through write like any message, and then the
     * connection's activity is reset with both flags set.
     */
    protected final void onTestRequest(TestRequest msg) throws IOException {
        if (isIgnoreTestRequest) {
            log.warn(logPrefix() + "Ignoring TestRequest because isIgnoreTestRequest="+ isIgnoreTestRequest + "; msg=" + msg); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        Heartbeat reply = new Heartbeat();
        reply.setTestReqID(msg.getTestReqID());
        reply.setSenderCompID(msg.getTargetCompID());
        reply.setSenderSubID(getUserName());
        reply.setTargetCompID(msg.getSenderCompID());
        reply.setTargetSubID(msg.getSenderSubID());
        write(reply);
        if (connection != null)
            connection.resetActivity(true, true);
    }

    protected final void onSequenceReset(SequenceReset msg) throws IOException {
        // A gap fill moves nextExpectedSeqNum straight to NewSeqNo; anything else gets a Reject,
        // with RefMsgType 4 being the FIX MsgType of SequenceReset.
        if (msg.getGapFillFlag() != null && msg.getGapFillFlag()==GapFillFlag.GapFill) {
            nextExpectedSeqNum = msg.getNewSeqNo();
        } else {
            Reject reply = new Reject();
            reply.setSenderCompID(msg.getTargetCompID());
            reply.setTargetCompID(msg.getSenderCompID());
            reply.setTargetSubID(msg.getSenderSubID());
            reply.setSessionRejectReason(SessionRejectReason.Other);
            reply.setText("SequenceReset-Reset is not supported");
            reply.setRefMsgType("4"); //$NON-NLS-1$
            reply.setRefSeqNum(msg.getMsgSeqNum());
            write(reply);
        }
    }

    /**
     * Accepts only the exact expected number and then expects the one after it; a gap or repeat
     * logs a warning and leaves nextExpectedSeqNum as it was.
     */
    protected final boolean onMessageReceived(long msgSeqNum) {
        if (nextExpectedSeqNum != msgSeqNum) {
            log.warn(logPrefix() + "Expected msgSeqNum: " + nextExpectedSeqNum + ", got: " + msgSeqNum);
            return false;
        }
        nextExpectedSeqNum = msgSeqNum + 1;
        return true;
    }

    /**
     * Bytes between two cursors, counting whole buffers by ListElem id difference; a null ref is
     * read as first or last, keeping the cursor's own offset. With bufferSize 4096, from id 3
     * offset 4000 to id 4 offset 100 gives 196. Returns 0 with no buffers and -1 if to's buffer
     * precedes from's.
     */
    private int getLength(ListRef from, ListRef to) {
    	ListElem fromRef = from.ref;
    	if (fromRef == null)
    		fromRef = first;
    	ListElem toRef = to.ref;
    	if (toRef == null)
    		toRef = last;
    	if (fromRef == null || toRef == null)
            return 0;
        long bufDiff = toRef.id - fromRef.id;
        if (bufDiff < 0)
        	return -1;
        return (int)(bufDiff  * bufferSize + to.offset - from.offset);
    }
    
    /**
     * Number of links from one buffer to another by id difference, with null meaning first or
     * last. It is 0 for the same buffer or when no buffers exist, and -1 when to precedes from.
     */
    private int getBufCount(ListElem from, ListElem to) {
    	if (from == null)
    		from = first;
    	if (to == null)
    		to = last;
    	if (from == null || to == null)
    		return 0;
        long bufDiff = to.id - from.id;
        if (bufDiff < 0)
        	return -1;
        return (int)bufDiff;
    }
    
    /**
     * Takes a buffer from the manager and appends it to the chain with the next id.
     */
    private ListElem allocate() {
		ByteBuffer buf = bufmgr.allocate();
		ListElem elem = new ListElem(nextListElemId++, buf);
		if (first == null) {
			first = elem;
			last = elem;
		} else {
			last.next = elem;
			last = elem;
		}
		return elem;
    }
    
    /**
     * Repeated calls do nothing. Once disposed, release may hand back buffers even while the
     * committed position lies in them.
     */
    public void dispose() {
        if(disposed)
            return;
        disposed = true;
        bufmgr.unregister(this);
    }
    
    // -------------------------------------------
    // BufferConsumer
    // -------------------------------------------
    
    @Override
    public ByteBuffer release() {
        if (first == null)
            return null;
        if (!disposed && (transactionPos.ref == null || transactionPos.ref == first))
            return null;
        ListElem released = first;
        first = first.next;
        for (Iterator<MsgRef> it = messages.iterator(); it.hasNext();) {
            MsgRef mr = it.next();
            // Messages are in buffer order, so the first one starting outside the released buffer
            // ends the scan.
            if (mr.ref != released)
                break;
            messageSeqNumOffset++;
            it.remove();
        }
        if (ackPos.ref == released)
            ackPos.set(null, 0);
        // A read cursor in the released buffer has lost its place, so the cursors are cleared and
        // any connection is dropped.
        if (readPos.ref == released) {
            readPos.set(null, 0);
            if (visiblePos.ref == released)
                visiblePos.set(null, 0);
            if (connection != null) {
                log.warn("Buffers needed, drop slow connection");
                connection.disconnect(DisconnectStatus.GENERIC_IO_ERROR);
            }
        }

        return released.buf;
    }

    @Override
    public int getTotalBufCount() {
    	if(first==null)
    		return 0;
        // Whole chain length, first to last inclusive.
        return getBufCount(first, last) + 1;
    }

    @Override
    public int getSoftBufCount() {
        // Buffers before the one holding ackPos, that is the wholly acknowledged ones.
        return (ackPos.ref != null ? getBufCount(first, ackPos.ref) : 0);
    }
    
    @Override
    public int getLockedBufCount() {
        // Buffers from the committed position's buffer to last, inclusive; with transactionPos
        // unset they are counted from first.
        return getBufCount(transactionPos.ref, last) + 1;
    }
    
    // -------------------------------------------
    // OutputStream for encoder
    // -------------------------------------------
    
    private class SessionOutputStream extends OutputStream {
		
		public SessionOutputStream() {
        }
		
		private final void allocCheck() {
		    // Appends a buffer when writePos has none or its buffer is full, so allocation waits
		    // until a byte must actually be stored.
		    if (writePos.ref == null || writePos.offset == bufferSize)
		        writePos.set(allocate(), 0);
		}

		/**
		 * Overwrites one byte at tmpRef and advances it, crossing to the next buffer at
		 * bufferSize; a null ref starts at first. It back-fills the length header after the body
		 * is written.
		 */
		private final void reWrite(ListRef tmpRef, int b) {
		    if (tmpRef.ref == null)
		        tmpRef.ref = first;
		    if (tmpRef.offset == bufferSize)
		        tmpRef.set(tmpRef.ref.next, 0);
			tmpRef.ref.buf.put(tmpRef.offset++, (byte) b);
		}
		
        @Override
        public final void write(int b) throws IOException {
		    allocCheck();
            // Absolute put, so the buffer's own position is left alone; this needs the limit at
            // capacity.
            writePos.ref.buf.put(writePos.offset++, (byte) b);
        }

        /**
         * Copies src across as many buffers as needed. When the current buffer has less room than
         * src holds, src's limit is lowered to fit and restored after the copy. Returns the byte
         * count src held at the start.
         */
        public final int write(ByteBuffer src) {
            int totlen = src.remaining();
            while(true) {
                int len = src.remaining();
                if (len == 0)
                    break;
                allocCheck();
                ByteBuffer dst = writePos.ref.buf;
                dst.position(writePos.offset);
                int dstLen = bufferSize - writePos.offset;
                if(dstLen<len) {
                    int origLimit = src.limit();
                    src.limit(src.position()+dstLen);
                    dst.put(src);
                    src.position(src.limit());
                    src.limit(origLimit);
                } else {
                    dst.put(src);
                }
                writePos.offset = dst.position();
                dst.clear();
            }
            return totlen;
        }
		
		@Override
		public final void write(byte[] b, int off, int len) throws IOException {
	        // Fills the rest of the current buffer, then continues in a new one; 5000 bytes
	        // written into a 4096-byte buffer at offset 4000 go as 96, 4096 and 808 bytes.
	        while (len > 0) {
			    allocCheck();
	            int writeLen = bufferSize - writePos.offset;
	            if (writeLen > len)
	                writeLen = len;
	            ByteBuffer dst = writePos.ref.buf;
	            dst.limit(bufferSize);
	            dst.position(writePos.offset);
	            dst.put(b, off, writeLen);
	            dst.clear();

	            len -= writeLen;
	            off += writeLen;
	            writePos.offset += writeLen;
	        }
		}
		
		/**
		 * Moves writePos forward without writing, allocating buffers as needed; the skipped bytes
		 * keep whatever they held until reWrite fills them.
		 */
		private final void skip(int len) {
	        while (len > 0) {
			    allocCheck();
	            int writeLen = bufferSize - writePos.offset;
	            if (writeLen > len)
	                writeLen = len;
	            len -= writeLen;
	            writePos.offset += writeLen;
	        }
		}
	}
    
    // -------------------------------------------
    // InputStream for decoder
    // -------------------------------------------
    
    private static class SessionInputStream extends InputStream {
    	
    	private ListElem listElem;
    	private int offset;
    	private int length;
    	private final int bufferSize;
    	
    	/**
    	 * Reads length bytes starting at offset in elem, following next links.
    	 */
    	public SessionInputStream(ListElem elem, int offset, int length, int bufferSize) {
    		this.listElem = elem;
    		this.offset = offset;
    		this.length = length;
    		this.bufferSize = bufferSize;
    	}

		@Override
		public int read() throws IOException {
			// Stops at the message's length, not at the end of the chain.
			if (length == 0)
				return -1;
			length--;
			// A position resting at a buffer's end moves to the next buffer only when another byte
			// is actually read.
			if (offset == bufferSize) {
				listElem = listElem.next;
				offset  = 0;
			}
			return 0xFF & listElem.buf.get(offset++);
		}
		
		/**
		 * Where the next unread byte lies, so getMessage can continue the copy from there.
		 */
		public ListElem getListElem() {
			return listElem;
		}

		public int getOffset() {
			return offset;
		}

		public int getLength() {
			return length;
		}
    }
    
    // -------------------------------------------
    // List handling stuff
    // -------------------------------------------

    private static class ListElem {
    	/**
    	 * Assigned in allocation order; position arithmetic uses differences of these ids.
    	 */
    	final long id;
        final ByteBuffer buf;
        /**
         * Next buffer in the chain, or null at last.
         */
        ListElem next;

        public ListElem(long id, ByteBuffer buf) {
        	this(id, buf, null);
        }

        public ListElem(long id, ByteBuffer buf, ListElem next) {
        	this.id = id;
            this.buf = buf;
            this.next = next;
        }

        @Override
        public String toString() {
            return "ListElem[id=" + id + ", buf=" + buf + ", next=" + (next == null ? "null" : next.id) + "]";
        }
    }

    /**
     * A byte position made of a buffer and an offset into it; the offset may equal bufferSize to
     * mean the end of that buffer.
     */
    private static class ListRef {
    	ListElem ref;
    	int offset;

    	public ListRef() {
    	}

    	public ListRef(ListRef lr) {
    		this(lr.ref, lr.offset);
    	}

    	public ListRef(ListElem ref, int offset) {
    		this.ref = ref;
    		this.offset = offset;
    	}
    	
    	void set(ListElem ref, int offset) {
    		this.ref = ref;
    		this.offset = offset;
    	}
    	
    	void set(ListRef lr) {
    		this.ref = lr.ref;
    		this.offset = lr.offset;
    	}
    	
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof ListRef))
                return false;
            ListRef other = (ListRef) obj;
            return ref == other.ref && offset == other.offset;
        }
    	
    	public String toString() {
    		return "ListRef[ref=" + ref + ", offset=" + offset + "]";
    	}
    }

    /**
     * A stored message: the position of its first byte plus its total length including the 4-byte
     * header.
     */
    private static class MsgRef extends ListRef {

    	int length;

    	public MsgRef(ListRef lr) {
    		super(lr);
    	}

		MsgRef(ListElem elem, int offset, int len) {
			super(elem, offset);
			this.length = len;
		}

		void set(MsgRef mr) {
			super.set(mr);
			length = mr.length;
		}
		
    	public String toString() {
    		return "MsgRef[ref=" + ref + ", offset=" + offset + ", length=" + length + "]";
    	}
    }
}
