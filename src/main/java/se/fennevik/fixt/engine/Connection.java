/*
 * Runs one non-blocking socket connection for a FIXT session whose messages are FAST-encoded and
 * framed with a four-byte, seven-bits-per-byte length prefix. read() appends incoming bytes to a
 * chain of pooled buffers and cuts them into complete frames, which nextMessage() later decodes in
 * place. The State enum drives the FAST Hello exchange, the FIXT Logon, an optional resend phase,
 * the online phase and logout. Handshake, gap-fill and resent frames are staged in
 * HandshakeOutputStream, which write() drains ahead of or instead of the session's own channel
 * data, depending on state. activityControl, expected about once a second, drives idle
 * disconnects, test requests and heartbeats, and every buffer taken from BufferManager is tracked
 * in bufCount.
 */
package se.fennevik.fixt.engine;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.nio.channels.WritableByteChannel;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastCodecException;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fast.scp.messages.Reset;
import se.fennevik.fix.MsgLogger;
import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.Logout;
import se.fennevik.fix.messages.SequenceReset;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TestRequest;
import se.fennevik.fix.messages.enumeration.GapFillFlag;
import se.fennevik.fix.messages.enumeration.ResetSeqNumFlag;
import se.fennevik.util.Base64;
import se.fennevik.util.ConnectionInfoLogger;
import se.fennevik.util.NativeSystemTime;
import se.fennevik.util.logging.LevelLogger;

/**
 * Acts as a BufferConsumer, so the BufferManager can ask it for buffer counts and can reclaim read
 * buffers through release() once it is disposed.
 */
class Connection implements BufferConsumer {

  private static final boolean VALIDATE_HELLO_SENDERNAME = false;
  private static final Logger log = LoggerFactory.getLogger(
      Connection.class.getName());

  /**
   * first is the oldest read buffer that still holds undecoded bytes. last is the buffer
   * channel.read fills, and its ByteBuffer position marks how far it has been filled. bufCount
   * counts buffers held by both the read chain and the handshake stream.
   */
  private final SocketChannel channel;
  private final FastCodec decoder;
  private final BufferManager bufmgr;
  private final int bufferSize;
  private ListElem first;
  private ListElem last;
  private int bufCount;

  /**
   * Each constant is mapped to a coarser SessionState by getSessionState. isLoggedOn treats only
   * RESEND and ONLINE as logged on.
   */
  public enum State {
    INIT,
    ACCEPTOR_AWAIT_FAST_HELLO,  /* wait for the FAST protocol negotiation Hello */
    ACCEPTOR_AWAIT_FIXT_LOGON,  /* wait for the FIXT Logon message */
    ACCEPTOR_AWAIT_DOLOGONREPLY,/* wait for DoLogon reply, write Logon response */
    ACCEPTOR_LOGON_FLUSH,       /* logon sent, TCP buffers flushing */
    INITIATOR_AWAIT_CONNECT,    /* wait for connect */
    INITIATOR_AWAIT_FAST_HELLO, /* wait for Hello request */
    INITIATOR_AWAIT_DOLOGON,    /* wait for DoLogon request */
    INITIATOR_AWAIT_FIXT_LOGON, /* wait for FIXT logon message */
    INITIATOR_AWAIT_DOLOGONREPLY, /* wait for DoLogonReply request */
    RESEND,
    ONLINE,
    DISCONNECTED,               /* disconnected */
    INITIATOR_LOGOUT_FLUSH,     
    INITIATOR_AWAIT_LOGOUT,      /* wait for Logout reply */
    ACCEPTOR_LOGOUT_FLUSH,
    ACCEPTOR_LOGOUT_AWAIT_DISCONNECT,
  }

  /**
   * messages holds complete frames in arrival order until nextMessage consumes them. nextMsg is
   * the frame being assembled. A length of 0 means its prefix has not been parsed yet; otherwise
   * length is the full frame size including the 4 prefix bytes.
   */
  private final LinkedList<MsgRef> messages = new LinkedList<MsgRef>();
  private MsgRef nextMsg = new MsgRef(null, 0, 0);
  /**
   * Counts bytes received from nextMsg's start position onward that do not yet belong to a queued
   * frame. Completing a frame subtracts that frame's length.
   */
  private int bytesRead;
  /**
   * Scratch cursor for peeking at the 4 prefix bytes without moving nextMsg.
   */
  private final ListRef tmpReadPos = new ListRef();
  private final MsgRefInputStream in;
  private final FastInputStream fastIn;
  private boolean disposed;
  private State state;
  /**
   * Set only by the acceptor's DoLogonReply handling. It is read when the ACCEPTOR_LOGON_FLUSH
   * phase finishes, to choose between RESEND and ONLINE.
   */
  private boolean resendRequired;
  private final Com com;
  Session session;
  private final HandshakeOutputStream handshakeOut;
  private final FastOutputStream handshakeFastOut;
  private final FastCodec encoder;
  private boolean readEnabled;
  private boolean writeEnabled;
  /**
   * Half-open range [resendSeqNumNext, resendSeqNumLimit) of sequence numbers that write() still
   * has to replay or gap-fill while in RESEND.
   */
  private long resendSeqNumNext;
  private long resendSeqNumLimit;
  /**
   * Wall-clock milliseconds. lastStateChangeTime bounds how long a connection may sit in a phase
   * before logon.
   */
  private long lastReadActivity;
  private long lastWriteActivity;
  private long lastTestRequestTime;
  private long lastStateChangeTime;
  private long lastActivityControlTime;
  /**
   * disconnectTime is 50000 ms: it applies to read idleness once logged on, and to time spent in
   * one state before logon. loggingTime is 20000 ms and only triggers a warning.
   */
  private static final long disconnectTime = 50000;
  private static final long loggingTime = 20000;
  private static final String CONNECTION_IS_IDLE_STRING = 
      "connection is idle; no activity detected for ";
  /**
   * Starts with no channel and is refreshed once the channel is accepted or connected.
   */
  private String hostPortStr = ConnectionInfoLogger.getHostPortStringFromSocketChannel(null, true, true);
  
  
  /**
   * Decoder and encoder are separate codec instances, so inbound and outbound FAST dictionaries
   * never share state. Reading starts enabled and writing disabled; in INIT updateOps registers
   * only OP_READ.
   */
  public Connection(SocketChannel channel, BufferManager bufmgr, 
      Com com) {
    this.setState(State.INIT);
    this.com = com;
    this.channel = channel;
    this.decoder = com.createFastCodec();
    this.encoder = com.createFastCodec();
    this.bufmgr = bufmgr;
    bufferSize = bufmgr.getBufferSize();
    handshakeOut = new HandshakeOutputStream();
    handshakeFastOut = new FastOutputStream(handshakeOut);
    
    in = new MsgRefInputStream();
    fastIn = new FastInputStream(in);
    
    bufmgr.register(this);
    this.readEnabled = true;
    this.writeEnabled = false;
    updateOps();
    com.monitorConnection(this);
  }

  /**
   * Every transition restamps lastStateChangeTime, which restarts the pre-logon timeout in
   * activityControl.
   */
  private void setState(State state) {
    this.state = state;
    lastStateChangeTime = System.currentTimeMillis();
  }

  public void idleDisconnect(long time) {
    String message = CONNECTION_IS_IDLE_STRING +
        time + " ms; disconnecting";
    log.warn(logPrefix() + message);
    disconnect(DisconnectStatus.TIMEOUT);
  }
  
  public State getState() {
    return state;
  }

  /**
   * The first call treats the gap as 0 because lastActivityControlTime is still 0. A gap of 1500
   * ms or more only skips the idle-disconnect checks, and control still falls through to the test
   * request and heartbeat logic below. Before logon, the check is time spent in the current state,
   * and the method returns before any keepalive. Once logged on, with read idleness of 20000 to
   * 49999 ms, it only warns; from 50000 ms it disconnects.
   */
  public void activityControl() {
    // Always maintain some activity on the connection to be able to discover broken connections
    long now = System.currentTimeMillis();
    long readTime = now - lastReadActivity;
    long writeTime = now - lastWriteActivity;
    long timeSinceLastActivityControl = now - lastActivityControlTime;
    if (lastActivityControlTime == 0) {
      timeSinceLastActivityControl = 0;
    }
    lastActivityControlTime = now;
    if (timeSinceLastActivityControl >= 1500L) {// expected 1000ms, make sure some delay can be tolerated
      LevelLogger.Level level = (state == State.DISCONNECTED) ? LevelLogger.Level.INFO : LevelLogger.Level.WARN;
      String message = logPrefix() + "This application has been stalling; skipping inactivity check. Time since last activity control is " +
          timeSinceLastActivityControl + " ms (should have been 1000 ms).";
      LevelLogger.log(log, level, message);
    }
    else {
      if (state == State.DISCONNECTED) {
        // Avoid disconnect attempt & logging and note about this because disconnection is already pending. 
        return;
      }
      else if (!isLoggedOn()) {
        if (now - lastStateChangeTime >= disconnectTime) {
          idleDisconnect(readTime);          
        } 
        return;
            
      } else if (readTime >= disconnectTime) {
        idleDisconnect(readTime);
        return;
      } else if (readTime >= loggingTime) {
        log.warn(logPrefix() + CONNECTION_IS_IDLE_STRING + 
            readTime + " ms");
      }
    }
   
    if (session == null) {
      return;
    }

    
    // A test request needs both read idleness and a test-request interval since the last one, so a
    // silent peer is probed at most once per interval. Only when no test request is due is write
    // idleness checked for a heartbeat.
    if (readTime >= session.getTestRequestInterval() &&  
        now - lastTestRequestTime >= session.getTestRequestInterval()) {
      sendTestRequest();
    } 
    else if (writeTime >= session.getHeartbeatInterval()) {
      sendHeartbeat();
    }
  }


  /**
   * Callers pass only the directions that saw traffic, so write-only activity never delays the
   * read-idle disconnect.
   */
  protected void resetActivity(boolean read, boolean write) {
    if (read) {
      this.lastReadActivity = System.currentTimeMillis();
    }
    if (write) {
      this.lastWriteActivity = System.currentTimeMillis();
    }
  }

  /**
   * The TestReqID is the current time encoded with the Base64 utility. On a write failure the
   * timestamps are left unchanged, so the next tick tries again.
   */
  private void sendTestRequest() {
    TestRequest testRequest = new TestRequest();
    testRequest.setTestReqID(Base64.encode(System.currentTimeMillis()));    
    try {
      session.write(testRequest);
    } catch (IOException ioe) {
      log.error("Connectivity check failed!", ioe);
      return;
    } 
    lastTestRequestTime = System.currentTimeMillis();
    resetActivity(false, true);
  }

  /**
   * The heartbeat carries the session user name as SenderSubID. On failure the write timestamp is
   * not reset, so the next tick retries.
   */
  private void sendHeartbeat() {
    Heartbeat heartbeat = new Heartbeat();
    heartbeat.setSenderSubID(session.getUserName());
    try {
      session.write(heartbeat);
    } catch (IOException ioe) {
      log.error("Hearbeat sending failed!", ioe);
      return;
    }    
    resetActivity(false, true);
    
  }

  SocketChannel getChannel() {
    return channel;
  }

  @Override
  public String toString() {
    final StringBuilder str = new StringBuilder();
    str.append("Connection[");
    if (session != null) {
      str.append(session.getLocalName()).append(":").append(session
          .getRemoteName());
    } else {
      str.append("UNKNOWN");
    }
    return str.append("]").toString();
  }



  /**
   * Returns early when nothing changes, so interest ops are re-registered only on a real
   * transition.
   */
  public void setReadEnabled(boolean readEnabled) {
    if (this.readEnabled == readEnabled) {
      return;
    }

    this.readEnabled = readEnabled;
    updateOps();
  }

  public void setWriteEnabled(boolean writeEnabled) {
    if (this.writeEnabled == writeEnabled) {
      return;
    }

    this.writeEnabled = writeEnabled;
    updateOps();
  }


  public boolean isLoggedOn() {
    return state == State.ONLINE || state == State.RESEND;
  }

  /**
   * Only INIT, DISCONNECTED and INITIATOR_AWAIT_CONNECT count as not connected; logon and logout
   * phases count as connected.
   */
  public boolean isConnected() {
    return state != State.INIT && 
        state != State.DISCONNECTED && 
        state != State.INITIATOR_AWAIT_CONNECT;
  }

  public boolean isDisposed() {
    return disposed;
  }
  
  private Long getTidDictionary() {    
    return decoder.getTidDictionaryValue();
  }
  
  public SessionState getSessionState() {
    switch (state) {
      case INIT:
      case DISCONNECTED:
        return SessionState.OFFLINE;
      case ACCEPTOR_AWAIT_FAST_HELLO:
      case ACCEPTOR_AWAIT_FIXT_LOGON:
      case ACCEPTOR_AWAIT_DOLOGONREPLY:
      case ACCEPTOR_LOGON_FLUSH:
      case INITIATOR_AWAIT_CONNECT:
      case INITIATOR_AWAIT_FAST_HELLO:
      case INITIATOR_AWAIT_DOLOGON:
      case INITIATOR_AWAIT_FIXT_LOGON:
      case INITIATOR_AWAIT_DOLOGONREPLY:
        return SessionState.LOGGING_IN;
      case RESEND:
        return SessionState.MESSAGE_RETRANSMIT;
      case ONLINE:
        return SessionState.ONLINE;
      case INITIATOR_LOGOUT_FLUSH:
      case INITIATOR_AWAIT_LOGOUT:
      case ACCEPTOR_LOGOUT_FLUSH:
      case ACCEPTOR_LOGOUT_AWAIT_DISCONNECT:
        return SessionState.LOGGING_OUT;
      default:
        log.warn("Unhandled case: " + state, new Exception("Debug stacktrace"));
        return SessionState.OFFLINE;
    }
  }
    
  /**
   * msgSeqNum is the session's highest sequence number. If the peer expects less, a resend
   * follows; if equal, it is bumped to max+1 and nothing is resent; anything greater disconnects,
   * including max+1. Example: max 10, peer expects 7. The Logon, carrying MsgSeqNum 10, is staged
   * first, then message 7. Next becomes 8 and limit 11, so write() later handles 8 through 10.
   */
  protected void doLogonReplyAcceptor(final DoLogonReply doReply) throws IOException {
    if (state != State.ACCEPTOR_AWAIT_DOLOGONREPLY) {
      log.warn(logPrefix() + "Got DoLogonReply in wrong state, disconnecting");
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
      return;
    }
    long msgSeqNum = session.getMaxMsgSeqNum();
    long remoteNextExpectedMsgSeqNum = doReply.getRemoteNextExpectedMsgSeqNum();
    resendRequired = false;
    if (remoteNextExpectedMsgSeqNum < msgSeqNum) {
      resendRequired = true;
    } else if (remoteNextExpectedMsgSeqNum == msgSeqNum) {
      remoteNextExpectedMsgSeqNum = msgSeqNum + 1;
    } else {
      log.warn(logPrefix() + "Got DoLogonReply with too high " +
          "NextExpectedMsgSeqNum (>" + msgSeqNum + "): " + doReply);
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
      return;
    }

    final Logon logon = new Logon();
    if (doReply.getResetSeqNumFlag() == 'Y') {
      logon.setResetSeqNumFlag(ResetSeqNumFlag.Reset);
    }
    logon.setSenderCompID(session.getLocalName());
    logon.setTargetCompID(session.getRemoteName());    
    logon.setUsername(session.getUserName());
    logon.setNextExpectedMsgSeqNum(session.getNextExpectedSeqNum());
    logon.setMsgSeqNum(msgSeqNum);
    logon.setSendingTime(NativeSystemTime.getSystemTimeMicros());
    logon.setDefaultApplVerID("FIXLatest");
    // The Logon must reach handshakeOut before the resent message so the peer receives it first.
    writeHandshake(logon);
    if (resendRequired) {
      session.getMessage(remoteNextExpectedMsgSeqNum, handshakeOut);
      ++remoteNextExpectedMsgSeqNum;
      resendSeqNumNext = remoteNextExpectedMsgSeqNum;
      resendSeqNumLimit = msgSeqNum + 1;
      session.setReadSeqNum(remoteNextExpectedMsgSeqNum);
      session.setPreLimitSeqNum(remoteNextExpectedMsgSeqNum);
    } else {
      session.setReadSeqNum(remoteNextExpectedMsgSeqNum);
    }
    // Entering ACCEPTOR_LOGON_FLUSH with write enabled lets the default branch of write() drain
    // the Logon and then move to RESEND or ONLINE.
    this.setState(State.ACCEPTOR_LOGON_FLUSH);
    setWriteEnabled(true);
    com.onLogon(session, doReply.getResetSeqNumFlag() == 'Y'); 
  }

  /**
   * Same sequence comparison as the acceptor path, except that max+1 is also accepted, and no
   * Logon is written here. The state goes straight to RESEND or ONLINE. In RESEND, write() drains
   * the message staged in handshakeOut before anything else.
   */
  protected void doLogonReplyInitiator(final DoLogonReply doReply) throws IOException {
    if (state != State.INITIATOR_AWAIT_DOLOGONREPLY) {
      log.warn(logPrefix() + "Got DoLogonReply in wrong state, disconnecting");
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
      return;
    }
    long msgSeqNum = session.getMaxMsgSeqNum();
    long remoteNextExpectedMsgSeqNum = doReply.getRemoteNextExpectedMsgSeqNum();
    boolean resend = false;
    if (remoteNextExpectedMsgSeqNum < msgSeqNum) {
      resend = true;
    } else if (remoteNextExpectedMsgSeqNum == msgSeqNum ||
        remoteNextExpectedMsgSeqNum == msgSeqNum + 1) {
      remoteNextExpectedMsgSeqNum = msgSeqNum + 1;
    } else {
      log.warn(logPrefix() + "Got DoLogonReply with too high " +
          "NextExpectedMsgSeqNum (>" + msgSeqNum + "): " + doReply);
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
      return;
    }
    if (resend) {
      session.getMessage(remoteNextExpectedMsgSeqNum, handshakeOut);
      ++remoteNextExpectedMsgSeqNum;
      resendSeqNumNext = remoteNextExpectedMsgSeqNum;
      resendSeqNumLimit = msgSeqNum + 1;
      session.setReadSeqNum(remoteNextExpectedMsgSeqNum);
      session.setPreLimitSeqNum(remoteNextExpectedMsgSeqNum);
      setState(State.RESEND);
    } else {
      session.setReadSeqNum(remoteNextExpectedMsgSeqNum);
      setState(State.ONLINE);
    }
    setWriteEnabled(true);
    com.onLogon(session, doReply.getResetSeqNumFlag() == 'Y'); 
  }


  /**
   * Each try method makes one step only from the expected state and returns false otherwise,
   * leaving the state untouched for the caller to act on.
   */
  boolean tryDoLogonInitiator() {
    if (state != State.INITIATOR_AWAIT_DOLOGON) {
      return false;
    }
    setState(State.INITIATOR_AWAIT_FIXT_LOGON);
    return true;
  }


  boolean tryLogonAcceptor() {
    if (state != State.ACCEPTOR_AWAIT_FIXT_LOGON) {
      return false;
    }
    setState(State.ACCEPTOR_AWAIT_DOLOGONREPLY);
    return true;
  }


  boolean tryLogonInitiator() {
    if (state != State.INITIATOR_AWAIT_FIXT_LOGON) {
      return false;
    }
    setState(State.INITIATOR_AWAIT_DOLOGONREPLY);
    return true;
  }


  boolean canLogoutInitiator() {
    return state == State.ONLINE;
  }


  boolean canLogoutAcceptor() {
    return state == State.ONLINE;
  }


  /**
   * Ignored unless ONLINE. In INITIATOR_LOGOUT_FLUSH, write() moves to INITIATOR_AWAIT_LOGOUT once
   * the session has no pending channel data.
   */
  void doLogoutInitiator(Logout msg) throws IOException {
    if (state != State.ONLINE) {
      return;
    }
    setState(State.INITIATOR_LOGOUT_FLUSH);
    writeHandshake(msg);
  }


  /**
   * Ignored unless ONLINE. ACCEPTOR_LOGOUT_FLUSH advances to ACCEPTOR_LOGOUT_AWAIT_DISCONNECT once
   * the session's channel data is drained.
   */
  void doLogoutAcceptor(Logout msg) throws IOException {
    if (state != State.ONLINE) {
      return;
    }
    setState(State.ACCEPTOR_LOGOUT_FLUSH);
    writeHandshake(msg);
  }


  boolean isLogoutInitiatorInProgress() {
    return state == State.INITIATOR_AWAIT_LOGOUT;
  }

  /**
   * While a connect is pending, the mask is replaced by OP_CONNECT alone, whatever the read and
   * write flags say. Otherwise, with both flags set, ops is OP_READ|OP_WRITE.
   */
  private final void updateOps() {
    if (log.isTraceEnabled()) {
      log.trace(logPrefix() + "updateOps(read=" + readEnabled +
          ", write=" + writeEnabled + ")");
    }
    int ops = 0;
    if (readEnabled) {
      ops |= SelectionKey.OP_READ;
    }
    if (writeEnabled) {
      ops |= SelectionKey.OP_WRITE;
    }
    if (state == State.INITIATOR_AWAIT_CONNECT) {
      ops = SelectionKey.OP_CONNECT;
    }
    com.registerOps(this, ops);
  }


  /**
   * A second call does nothing. It frees the handshake buffers at once, and read-chain buffers are
   * handed back later through release(), which only works after disposed is set.
   */
  public void dispose() {
    if (disposed) {
      return;
    }
    handshakeOut.dispose();
    disposed = true;
    bufmgr.unregister(this);
  }

  /**
   * The host, port and state part is added only before logon or without a session; once logged on,
   * the session prefix alone identifies the connection.
   */
  public final String logPrefix() {
    final StringBuilder str = new StringBuilder();
    if (session == null || !isLoggedOn()) {
      str.append("Connection[").append(hostPortStr).append(':')
          .append(state).append("] ");
    }
    if (session != null) {
      str.append(session.logPrefix());
    } else {
      str.append("Session[UNKNOWN] ");
    }
    return str.toString();
  }

  /**
   * Returns channel.read's value: -1 at end of stream, 0 when nothing arrived. A full or missing
   * tail buffer is replaced before reading, and the very first buffer also anchors nextMsg at
   * offset 0.
   */
  private int read() throws IOException {
    if (last == null || !last.buf.hasRemaining()) {
      if (last == null) {
        first = last = new ListElem(allocate());
        last.buf.clear();
        nextMsg.set(first, 0, 0);
      } else {
        last.next = new ListElem(allocate());
        last = last.next;
        last.buf.clear();
      }
    }
    final int read = channel.read(last.buf);
    if (read <= 0) {
      return read; // Nothing read, propagate the return value
    } else {
      resetActivity(true, false);
      bytesRead += read;
    }

    // Loops so a single read can complete several frames. Example: prefix bytes
    // 0x00,0x00,0x01,0x85 decode to 133, so nextMsg.length becomes 137, and the frame is queued
    // once bytesRead reaches 137.
    while (true) {
      if (nextMsg.length == 0) {
        if (bytesRead >= 4) {
          tmpReadPos.set(nextMsg);
          nextMsg.length = toUInt32(read(tmpReadPos), read(tmpReadPos),
              read(tmpReadPos), read(tmpReadPos));
          // A zero-length frame is rejected. The prefix carries at most 28 bits, so it cannot
          // decode as negative.
          if (nextMsg.length <= 0) {
            throw new IOException("Illegal block size: " + nextMsg.length);
          }
          nextMsg.length += 4; /* Frame size prefix */
        } else {
          break; // Not even 4 bytes of frame prefix read, wait for more
        }
      } else if (bytesRead >= nextMsg.length) {
        // The queued MsgRef keeps the frame's start and length. nextMsg becomes a copy and is
        // walked past the frame. Example: bufferSize 1024, frame of 137 at offset 1000: 24 bytes
        // in the first buffer, then 113 in the next buffer, leaving offset 113 and length 0, which
        // restarts prefix parsing.
        messages.add(nextMsg);
        nextMsg = new MsgRef(nextMsg);
        /* Move nextMsg to the next position in the buffer set */
        while (nextMsg.length > 0) {
          if (nextMsg.offset == bufferSize) {
            nextMsg.ref = nextMsg.ref.next;
            nextMsg.offset = 0;
          }
          int availLen = bufferSize - nextMsg.offset;
          if (availLen > nextMsg.length) {
            availLen = nextMsg.length;
          }
          nextMsg.offset += availLen;
          nextMsg.length -= availLen;
          bytesRead -= availLen;
        }
      } else {
        break;
      }
    }
    if (log.isTraceEnabled()) {
      log.trace(logPrefix() + "bytesRead=" + bytesRead + ", messages.size=" + 
          messages.size() + ", nextMsg.length=" + nextMsg.length);
    }
    return read;
  }

  /**
   * In RESEND each call does a single step and returns 0 when it only staged work. Write interest
   * stays on, so the selector calls again. Priority order: staged handshake bytes, then session
   * channel data, then the next resend run, then switching to ONLINE.
   */
  private int write() throws IOException {
    int bytes = 0;
    switch (state) {
      case RESEND:
        if (handshakeOut.hasData()) {
          bytes = handshakeOut.transferToChannel(channel);
        } else if (session.hasChannelData()) {
          bytes = session.transferToChannel(channel);
        } else if (resendSeqNumNext < resendSeqNumLimit) {
          // Finds the longest run starting at resendSeqNumNext whose no-resend flag matches.
          // Example: next 8, limit 11, messages 8 and 9 flagged no-resend, 10 not. The run ends at
          // 10, and this call covers 8 to 9.
          boolean noResend = session.isNoResendMessage(resendSeqNumNext);
          long nextResendSeqNumNext = resendSeqNumLimit;
          for (long seqnum = resendSeqNumNext + 1; seqnum < resendSeqNumLimit; ++seqnum) {
            if (session.isNoResendMessage(seqnum) != noResend) {
              nextResendSeqNumNext = seqnum;
              break;
            }
          }
          // A one-message run gets one gap fill, 8 to 9. For longer runs the first fill points to
          // the run's last number and a second fill from there points past the run. For example,
          // with 8, 9 and 10 all flagged and limit 11, the fills are 8 to 10 and 10 to 11.
          if (noResend) {
            final SequenceReset gapFill = new SequenceReset();
            gapFill.setMsgSeqNum(resendSeqNumNext);
            gapFill.setGapFillFlag(GapFillFlag.GapFill);
            gapFill.setNewSeqNo(nextResendSeqNumNext);
            gapFill.setSenderCompID(session.getLocalName());
            gapFill.setTargetCompID(session.getRemoteName());
            SequenceReset lastGapFill = null;
            if (nextResendSeqNumNext - resendSeqNumNext > 1) {
              gapFill.setNewSeqNo(nextResendSeqNumNext - 1);
              
              lastGapFill = new SequenceReset();
              lastGapFill.setMsgSeqNum(nextResendSeqNumNext - 1);
              lastGapFill.setGapFillFlag(GapFillFlag.GapFill);
              lastGapFill.setNewSeqNo(nextResendSeqNumNext);
              lastGapFill.setSenderCompID(session.getLocalName());
              lastGapFill.setTargetCompID(session.getRemoteName());
            }
            writeHandshake(gapFill, true);
            if (lastGapFill != null) {
              writeHandshake(lastGapFill, true);
            }
          } else {
            // For a run that is resent, the session is pointed at that run via setPreLimitSeqNum
            // and setReadSeqNum. The next calls then drain it through the session.hasChannelData
            // branch.
            session.setPreLimitSeqNum(nextResendSeqNumNext);
            session.setReadSeqNum(resendSeqNumNext);
          }
          resendSeqNumNext = nextResendSeqNumNext;
        } else {
          // The range is exhausted: staged bytes are dropped, the pre-limit is cleared, the read
          // position moves to the limit, and the state returns to ONLINE. Write interest is still
          // on until the ONLINE branch finds nothing to send.
          handshakeOut.clear();
          session.clearPreLimit();
          session.setReadSeqNum(resendSeqNumLimit);
          setState(State.ONLINE);
        }
        break;
      case ONLINE:
        bytes = session.transferToChannel(channel);
        if (!session.hasChannelData()) {
          setWriteEnabled(false);
        }
        break;
      case INITIATOR_LOGOUT_FLUSH:
        bytes = session.transferToChannel(channel);
        if (!session.hasChannelData()) {
          setState(State.INITIATOR_AWAIT_LOGOUT); // The logout message has been sent
        }
        break;
      case ACCEPTOR_LOGOUT_FLUSH:
        bytes = session.transferToChannel(channel); // Flush the pending buffer
        if (!session.hasChannelData()) {
          setState(State.ACCEPTOR_LOGOUT_AWAIT_DISCONNECT);
        }
        break;
      // Covers the handshake phases. Once handshakeOut is empty, write interest is turned off.
      // After the acceptor's Logon, it is turned back on for RESEND, or only if the session
      // already has data when going ONLINE.
      default:
        bytes = handshakeOut.transferToChannel(channel);
        if (!handshakeOut.hasData()) {
          setWriteEnabled(false);
          if (state == State.ACCEPTOR_LOGON_FLUSH) {
            if (resendRequired) {
              setState(State.RESEND);
              setWriteEnabled(true);
            } else {
              setState(State.ONLINE);
              setWriteEnabled(session.hasChannelData());
            }
          }
        }
        break;
    }
    
    if (bytes > 0) {
      resetActivity(false, true);      
    }
    
    return bytes;
  }

  /**
   * Any exception from write(), checked or unchecked, disconnects with GENERIC_IO_ERROR.
   */
  public void doWrite() {
    if (log.isTraceEnabled()) {
      log.trace(logPrefix());
    }
    try {
      final int written = write();
      if (log.isTraceEnabled()) {
        log.trace(logPrefix() + "write()=" + written);
      }
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(logPrefix() + "write throwed exception", e);
      }
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
    }
  }

  /**
   * End of stream is reported as REMOTE_DISCONNECT. Unchecked exceptions are logged at error
   * level, checked ones such as a bad frame prefix only at debug, and both disconnect with
   * GENERIC_IO_ERROR.
   */
  public void doRead() {
    if (log.isTraceEnabled()) {
      log.trace(logPrefix());
    }
    try {
      final int read = read();
      if (log.isTraceEnabled()) {
        log.trace(logPrefix() + "read()=" + read);
      }
      if (read < 0) {
        if (log.isDebugEnabled()) {
          log.info(logPrefix() + "Remote side disconnected");
        }
        disconnect(DisconnectStatus.REMOTE_DISCONNECT);
      }
    } catch (RuntimeException re) {
      log.error(logPrefix() + "read throwed exception", re);
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(logPrefix() + "read throwed exception", e);
      }
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
    }
  }

  /**
   * Uses an absolute get, so the buffer's fill position is not disturbed. A cursor at offset
   * bufferSize first steps to the next element.
   */
  private final byte read(ListRef tmpRef) {
    if (tmpRef.offset == bufferSize) {
      tmpRef.set(tmpRef.ref.next, 0);
    }
    return tmpRef.ref.buf.get(tmpRef.offset++);
  }
  
  /**
   * Bytes 1 to 3 must have the high bit clear and byte 4 must have it set, marking the end. The
   * value is the four 7-bit groups, most significant first. Example: 0x00,0x00,0x01,0x85 gives
   * (1<<7)|5 = 133.
   */
  private static final int toUInt32(byte b1, byte b2, byte b3, byte b4) 
      throws IOException {
    if ((b1 & 0x80) != 0 || (b2 & 0x80) != 0 || 
        (b3 & 0x80) != 0 || ((b4 & 0x80) == 0)) {
      throw new IOException("Could not parse block size, incorrect stop bits");
    }
    return ((b1 & 0x7f) << 21) | ((b2 & 0x7f) << 14) | ((b3 & 0x7f) << 7) | 
        (b4 & 0x7f);
  }

  public boolean hasMessage() {
    return !messages.isEmpty();
  }

  /**
   * Call only when hasMessage() is true, since removing from an empty LinkedList throws. The frame
   * is decoded directly from the pooled buffers, and any bytes the decoder leaves unread raise
   * FastCodecException. The message has already been dequeued and is not put back. Header
   * validation failures are only logged.
   */
  public Object nextMessage() throws IOException {
    MsgRef msgRef = messages.remove(0);
    in.setMsgRef(msgRef);
    in.skip(4); // size prefix
    long orgLength = msgRef.length;
    Object msg = decoder.decodeMessage(fastIn);
    if (msgRef.length != 0) {
      throw new FastCodecException("Not all bytes were consumed, " + 
        msgRef.length + " bytes left in block (" + 
        (orgLength - msgRef.length) + " of " + orgLength + " bytes were " +
        "read); tid="  + decoder.getTidDictionaryValue() + " session=" + 
        session, msg);
    }
    if (MsgLogger.getLogger(msg, log).isDebugEnabled()) {
    	MsgLogger.getLogger(msg, log).debug(logPrefix() + "parsed: " + msg);
    }
    if (msg instanceof StandardHeader) {
      StandardHeader hdr = (StandardHeader)msg;
      String errorText = hdr.validate();
      if (errorText != null) {
        hdr.getLogger().warn(errorText + ", msg=" + hdr);
      }
    }
    return msg;
  }

  /**
   * Only MsgRefInputStream calls this, when a frame's bytes cross a buffer boundary. Frames are
   * decoded in queue order, so the buffer being left is the chain's first.
   */
  private void deallocateFirst() {
    bufmgr.free(first.buf);
    first = first.next;
    --bufCount;
  }

  private ByteBuffer allocate() {
    ByteBuffer buf = bufmgr.allocate();
    ++bufCount;
    return buf;
  }

  /**
   * Returns null until the connection is disposed. After that, each call detaches and returns the
   * next read buffer from the front of the chain.
   */
  @Override
  public ByteBuffer release() {
    if (disposed && first != null) {
      ByteBuffer released = first.buf;
      first = first.next;
      return released;
    }
    return null;
  }

  @Override
  public boolean isImportant() {
    if (session != null) {
      return session.isImportant();
    }
    return false;
  }

  /**
   * All held buffers are reported as locked and none as soft.
   */
  @Override
  public int getTotalBufCount() {
    return getLockedBufCount();
  }

  @Override
  public int getSoftBufCount() {
    return 0;
  }

  @Override
  public int getLockedBufCount() {
    return bufCount;
  }

  /**
   * The DISCONNECTED check makes repeat calls no-ops. The session is captured first so
   * onDisconnected still receives it, and it is unlinked both ways so a later Hello can attach the
   * session to a new connection. Any exception is logged and swallowed.
   */
  public void disconnect(DisconnectStatus reason) {
    Session sessionBeforeDisconnect = session;
    try {
      if (state == State.DISCONNECTED) {
        return;
      }
      setState(State.DISCONNECTED);
      if (session != null) {
        session.setConnection(null);
        session = null;
      }
      dispose();
      channel.close();
      com.onDisconnected(this, sessionBeforeDisconnect, reason);
    } catch (Exception e) {
      try {
        if (log.isInfoEnabled()) {
          log.info(logPrefix() + "disconnect() throwed exception!", e);
        }
      } catch (Exception e2) {}
    }
  }

  /**
   * Allowed only from INIT. Moving to ACCEPTOR_AWAIT_FAST_HELLO starts the pre-logon timeout, and
   * read activity is stamped so idle measurement starts now.
   */
  public void accept() {
    if (state != State.INIT) {
      throw new IllegalStateException("State is not INIT, it is " + state);
    }
    hostPortStr = ConnectionInfoLogger.getHostPortStringFromSocketChannel(channel, true, true);
    ConnectionInfoLogger.logAccepted(
        log, logPrefix(), channel);
    setState(State.ACCEPTOR_AWAIT_FAST_HELLO);
    resetActivity(true, false);
  }

  /**
   * The session and connection are linked in both directions before connecting, and a session that
   * already has a connection is rejected. A non-blocking connect may return false; updateOps then
   * registers OP_CONNECT, since the state is now INITIATOR_AWAIT_CONNECT, and doConnect finishes
   * the connect later. Listed connect failures become a disconnect with a matching status; other
   * IOExceptions propagate.
   */
  public void connect(SocketAddress endpoint, Session session) throws IOException {
    if (state != State.INIT) {
      throw new IllegalStateException("State is not INIT, it is " + state);
    }
    if (session.getConnection() != null) {
      throw new IllegalStateException("Session is already connected");
    }
    this.session = session;
    session.setConnection(this);
    this.setState(State.INITIATOR_AWAIT_CONNECT);
    resetActivity(true, false);
    try {
      ConnectionInfoLogger.logConnecting(log, logPrefix(), endpoint);
      boolean connectionEstablished = channel.connect(endpoint);
      this.hostPortStr = ConnectionInfoLogger.getHostPortStringFromSocketChannel(
          channel, true, true);
      if (connectionEstablished) {
        onConnect();
      } else {
        updateOps();
      }
    } catch (ConnectException ce) {
      log.warn("Connection failed", ce);
      disconnect(DisconnectStatus.CONNECTION_REFUSED);
    } catch (AlreadyConnectedException ace) {
      log.error("Connection failed, bug in the code", ace);
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
    } catch (ConnectionPendingException cpe) {
      log.error("Connection failed, bug in the code", cpe);
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
    } catch (AsynchronousCloseException asce) {
      log.warn("Connection failed", asce);
      disconnect(DisconnectStatus.REMOTE_DISCONNECT);
    } catch (ClosedChannelException cce) {
      log.error("Connection failed, bug in the code", cce);
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
    } catch (UnresolvedAddressException uae) {
      log.warn("Connection failed", uae);
      disconnect(DisconnectStatus.UNRESOLVED_ADDRESS);
    } catch (UnsupportedAddressTypeException uate) {
      log.warn("Connection failed", uate);
      disconnect(DisconnectStatus.UNRESOLVED_ADDRESS);
    } catch (SecurityException se) {
      log.error("Connection failed, bug in the code", se);
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
    }
    
  }

  /**
   * Does nothing beyond stamping read activity unless a connect is pending. After finishConnect,
   * Hello is sent with the user name and vendor id. Enabling write re-registers READ|WRITE,
   * because the state has already left INITIATOR_AWAIT_CONNECT.
   */
  private void onConnect() throws IOException {
    resetActivity(true, false);
    if (this.state == State.INITIATOR_AWAIT_CONNECT) {
      if (!channel.isConnected()) {
        try {
          channel.finishConnect();
          this.hostPortStr = 
              ConnectionInfoLogger.getHostPortStringFromSocketChannel(
                  channel, true, true);
          ConnectionInfoLogger.logConnected(
              log, logPrefix(), channel);
        } catch (ConnectException ce) {
          log.warn(logPrefix() + "Connection failed", ce);
          disconnect(DisconnectStatus.CONNECTION_REFUSED);
          return;
        } catch (ClosedChannelException cce) {
          log.error(logPrefix() + "Connection failed, but in the code", cce);
          disconnect(DisconnectStatus.GENERIC_IO_ERROR);
          return;
        }
      }
      setState(State.INITIATOR_AWAIT_FAST_HELLO);
      final Hello hello = new Hello(session.getUserName(), com.getVendorId());
      if (!tryWriteHandshake(hello)) {
        return;
      }
      setWriteEnabled(true);
    }
  }

  public void doConnect() {
    if (log.isTraceEnabled()) {
      log.trace(logPrefix());
    }
    try {
      onConnect();
    } catch (IOException ex) {
      log.warn(logPrefix() + "connect throwed exception", ex);
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
    }
  }



  /**
   * As acceptor, the peer's sender name selects the session. An unknown session, or one already
   * bound to another connection, disconnects. The state moves to ACCEPTOR_AWAIT_FIXT_LOGON before
   * the reply is written. As initiator, the state moves to INITIATOR_AWAIT_DOLOGON and
   * session.doLogon() runs, with an IOException wrapped in RuntimeException. A Hello in any other
   * state disconnects.
   */
  protected final void onHello(Hello msg) {
    if (state == State.ACCEPTOR_AWAIT_FAST_HELLO) {
      Session sess = com.getSession(msg.getSenderName());
      if (sess == null) {
        log.info("Got Hello for unknown session: " + msg);
        disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
      } else if (sess.getConnection() != null) {
        if (log.isInfoEnabled()) {
          log.info("Got Hello for session which already has a connection; " +
          		"disconnecting; msg=" + msg);
        }
        disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
      } else {
        this.session = sess;
        sess.setConnection(this);
        final Hello reply = new Hello(sess.getLocalName(), com.getVendorId());
        this.setState(State.ACCEPTOR_AWAIT_FIXT_LOGON);
        if (!tryWriteHandshake(reply)) {
          return;
        }
        setWriteEnabled(true);
      }
    } else if (state == State.INITIATOR_AWAIT_FAST_HELLO) {
      setState(State.INITIATOR_AWAIT_DOLOGON);
      try {
        session.doLogon();
      } catch (IOException e) {
        throw new RuntimeException("Could not doLogon", e);
      }
    } else {
      log.info("Got hello in wrong state " +
          "state=" + state + ", msg=" + msg);
      disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
    }
  }

  /**
   * Only inbound dictionaries are reset; the encoder's state is untouched.
   */
  protected final void onReset(Reset reset) {
    decoder.reset();
  }

  /**
   * Peer severity is logged one level lower: FATAL as WARN, ERROR as INFO, WARN as DEBUG, INFO as
   * TRACE. UNAUTHORIZED disconnects with AUTHENTICATION_FAILED only in the pre-logon states listed
   * below; in any other state the alert is only logged.
   */
  protected final void onAlert(Alert msg) {
    LevelLogger.Level lvl;
    switch (msg.getSeverity()) {
      case FATAL:
        lvl = LevelLogger.Level.WARN;
        break;
      case ERROR:
        lvl = LevelLogger.Level.INFO;
        break;
      case WARN:
        lvl = LevelLogger.Level.DEBUG;
        break;
      case INFO:
        lvl = LevelLogger.Level.TRACE;
        break;
      default:
        lvl = LevelLogger.Level.INFO;
        break;
    }
    if (LevelLogger.isLoggable(log, lvl)) {
      LevelLogger.log(log, lvl, logPrefix() + "Received alert: " + msg);
    }

    switch (msg.getCode()) {
      case UNAUTHORIZED:
        switch (state) {
          case ACCEPTOR_AWAIT_FAST_HELLO:
          case ACCEPTOR_AWAIT_FIXT_LOGON:
          case ACCEPTOR_AWAIT_DOLOGONREPLY:
          case INITIATOR_AWAIT_CONNECT:
          case INITIATOR_AWAIT_FAST_HELLO:
          case INITIATOR_AWAIT_DOLOGON:
          case INITIATOR_AWAIT_FIXT_LOGON:
          case INITIATOR_AWAIT_DOLOGONREPLY:
            disconnect(DisconnectStatus.AUTHENTICATION_FAILED);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }


  /**
   * Returns false after disconnecting, so callers must not enable write.
   */
  private boolean tryWriteHandshake(Object msg) {
    try {
      writeHandshake(msg);
    } catch (IOException ex) {
      log.warn(logPrefix() + "Could not encode handshake message", ex);
      disconnect(DisconnectStatus.GENERIC_IO_ERROR);
      return false;
    }
    return true;
  }

  /**
   * The encoder is fully reset, so each handshake frame is encoded with fresh dictionaries. Four
   * placeholder bytes are reserved, the message is encoded and flushed into handshakeOut, and then
   * the placeholder is patched with the real length. Write interest is left to the caller.
   */
  protected void writeHandshake(Object msg) throws IOException {
    encoder.reset();
    Object handle = handshakeOut.prepareFrameLength();
    encoder.encodeMessage(msg, handshakeFastOut);
    handshakeFastOut.flush();
    handshakeOut.writeFrameLength(handle);
    handshakeOut.flush();
    if (MsgLogger.getLogger(msg, log).isDebugEnabled()) {
      MsgLogger.getLogger(msg, log).debug(logPrefix() + "prio write: " + msg);
    }
  }

  /**
   * Unlike the other overload, this one does not reset the whole encoder. It resets only the
   * global MsgSeqNum dictionary entry, or presets it to one less than the message's number; every
   * other dictionary entry carries over from earlier frames.
   */
  private void writeHandshake(StandardHeader msg, boolean resetMsgSeqNum) throws IOException {
    if (resetMsgSeqNum) {
      encoder.resetDictionaryValue("global", "MsgSeqNum");
    } else {
      encoder.setDictionaryValue("global", "MsgSeqNum", msg.getMsgSeqNum() - 1);
    }
    Object handle = handshakeOut.prepareFrameLength();
    encoder.encodeMessage(msg, handshakeFastOut);
    handshakeFastOut.flush();
    handshakeOut.writeFrameLength(handle);
    handshakeOut.flush();
    if (MsgLogger.getLogger(msg).isDebugEnabled()) {
      MsgLogger.getLogger(msg).debug(logPrefix() + "prio write: " + msg);
    }
  }
  
  /**
   * Stages a stored message in handshakeOut; turning on write interest is left to the caller.
   */
  public void transferMessage(long msgSeqNum) throws IOException {
    session.getMessage(msgSeqNum, handshakeOut);
  }


  /**
   * Node of a singly linked buffer chain. The last node's next is null.
   */
  private static class ListElem {
    final ByteBuffer buf;
    ListElem next;

    public ListElem(ByteBuffer buf) {
      this(buf, null);
    }


    public ListElem(ByteBuffer buf, ListElem next) {
      this.buf =  buf;
      this.next = next;
    }
  }


  /**
   * Position inside a buffer chain. An offset equal to bufferSize means the end of the element,
   * and readers step to next lazily. equals compares element identity and offset, which is how
   * hasData detects an empty stream.
   */
  private static class ListRef {
    ListElem ref;
    int offset;

    public ListRef() {
    }

    public ListRef(ListRef mr) {
      this.ref = mr.ref;
      this.offset = mr.offset;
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
      ref = lr.ref;
      offset = lr.offset;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null || !(obj instanceof ListRef)) {
        return false;
      }
      ListRef other = (ListRef)obj;
      return (this.ref == other.ref) && (offset == other.offset);
    }

  }


  /**
   * A chain position plus the number of bytes remaining. MsgRefInputStream decrements length as it
   * reads, so 0 means the frame has been fully consumed.
   */
  private static class MsgRef extends ListRef {
    int length;

    public MsgRef(MsgRef mr) {
      super(mr);
      this.length = mr.length;
    }

    public MsgRef(ListElem ref, int offset, int length) {
      super(ref, offset);
      this.length = length;
    }

    void set(ListElem ref, int offset, int length) {
      super.set(ref, offset);
      this.length = length;
    }

    void set(MsgRef mr) {
      super.set(mr);
      this.length = mr.length;
    }
  }

  /**
   * Reading advances the current MsgRef in place and returns each byte as an unsigned value from 0
   * to 255. Reading past the frame end throws EOMsgException instead of returning -1.
   */
  private class MsgRefInputStream extends InputStream {
    private MsgRef msgRef;

    public MsgRefInputStream() {
    }

    public void setMsgRef(MsgRef msgRef) {
      this.msgRef = msgRef;
    }

    @Override
    public int read() throws IOException {
      if (msgRef.length == 0) {
        throw new EOMsgException();
      }
      if (msgRef.offset == bufferSize) {
        msgRef.ref = msgRef.ref.next;
        msgRef.offset = 0;
        Connection.this.deallocateFirst();
      }
      --msgRef.length;
      return 0xff & msgRef.ref.buf.get(msgRef.offset++);
    }
  }

  /**
   * Has its own buffer chain, from writeFirst to writeLast. writePos is the append point and txPos
   * the send point; when the two are equal there is nothing to send. The constructor already
   * allocates one buffer.
   */
  private final class HandshakeOutputStream extends OutputStreamEx {
    private ListElem writeFirst;
    private ListElem writeLast;
    private final ListRef writePos = new ListRef();
    private final ListRef txPos = new ListRef();

    public HandshakeOutputStream() {
      allocCheck();
    }

    public final boolean hasData() {
      return !txPos.equals(writePos);
    }

    /**
     * Sends at most the rest of a single buffer per call: up to writePos when both cursors share a
     * buffer, otherwise up to bufferSize. The finally block clears the buffer so later absolute
     * puts see a full limit again.
     */
    public int transferToChannel(WritableByteChannel channel) throws IOException {
      if (txPos.equals(writePos)) {
        return 0;
      }
      ByteBuffer buf = txPos.ref.buf;
      if (txPos.ref == writePos.ref) {
        buf.limit(writePos.offset);
      } else {
        buf.limit(bufferSize);
      }
      buf.position(txPos.offset);
      int written;
      try {
        written = channel.write(buf);
        txPos.offset = buf.position();
      } finally {
        buf.clear();
      }
      // A fully sent buffer is freed. If it was also the write buffer, both cursors end up null,
      // so hasData is false and the next write allocates a fresh chain. Example: txPos at 1000,
      // writePos at 1024; after sending 24 bytes both cursors are reset.
      if (txPos.offset == bufferSize) {
        if (txPos.ref == writePos.ref) {
          writePos.set(null, 0); // all sent; the next write allocates anew
        }
        txPos.set(txPos.ref.next, 0);
        releaseFirst();
      }
      buf.clear();
      return written;
    }

    private void releaseFirst() {
      ByteBuffer buf = writeFirst.buf;
      writeFirst = writeFirst.next;
      bufmgr.free(buf);
      --bufCount;
    }

    public void dispose() {
      clear();
    }

    /**
     * Frees every buffer and nulls both cursors, so the next allocCheck starts a new chain and
     * repositions txPos.
     */
    public void clear() {
      while (writeFirst != null) {
        releaseFirst();
      }
      writePos.set(null, 0);
      txPos.set(null, 0);
    }

    /**
     * Grows the chain only when there is no write buffer or the current one is full. A buffer
     * added to an empty chain also becomes the send start.
     */
    private final void allocCheck() {
      if ((writePos.ref == null) || 
          (writePos.offset == bufferSize)) {
        if (writeFirst == null) {
          writeFirst = writeLast = new ListElem(bufmgr.allocate());
          ++bufCount;
          txPos.set(writeFirst, 0);
        } else {
          ListElem tmp = new ListElem(bufmgr.allocate());
          ++bufCount;
          writeLast.next = tmp;
          writeLast = tmp;
        }
        writePos.set(writeLast, 0);
      }
    }

    public final void write(int b) throws IOException {
      allocCheck();
      writePos.ref.buf.put(writePos.offset++, (byte)b);
    }

    /**
     * Temporarily narrows src's limit to the space left in the destination and restores it
     * afterwards. Example: 100 bytes with 30 free copies 30 bytes, then continues in a new buffer.
     */
    public final void write(ByteBuffer src) throws IOException {
      while (src.hasRemaining()) {
        allocCheck();
        ByteBuffer dst = writePos.ref.buf;
        dst.limit(bufferSize);
        dst.position(writePos.offset);
        int srcLimit = src.limit();
        src.limit(Math.min(srcLimit, src.position() + dst.remaining()));
        dst.put(src);
        src.limit(srcLimit);
        writePos.offset = dst.position();
      }
    }

    public final void write(byte[] b, int off, int len) throws IOException {
      while (len > 0) {
        allocCheck();
        int writeLen = bufferSize - writePos.offset;
        if (writeLen > len) {
          writeLen = len;
        }
        ByteBuffer dst = writePos.ref.buf;
        dst.limit(bufferSize);
        dst.position(writePos.offset);
        dst.put(b, off, writeLen);
        len -= writeLen;
        off += writeLen;
        writePos.offset += writeLen;
      }
    }

    /**
     * Because allocCheck runs first, the handle points into a real buffer. The 4 reserved bytes
     * may spill into the next buffer, which reWrite handles.
     */
    public Object prepareFrameLength() throws IOException {
      allocCheck();
      // Write space for the frame width, length is unknown at this time
      ListRef handle = new ListRef(writePos);
      write(0);
      write(0);
      write(0);
      write(0);
      return handle;
    }

    /**
     * Counts bytes from the handle to writePos across elements, then subtracts the prefix.
     * Example: handle at offset 1020 of one 1024-byte buffer, writePos at 50 in the next: 4 + 50 -
     * 4 = 50. That encodes as 0x00,0x00,0x00,0xB2, with the stop bit on the last byte, matching
     * toUInt32. Only 28 bits are stored.
     */
    public void writeFrameLength(Object handleObj) throws IOException {
      ListRef handle = (ListRef)handleObj;
      // Change the allocated bytes to contain total frame length
      // The actual length to encode into the frame width is the total
      // length of the *data portion* of the frame, that is everything
      // written so far except the four byte width (thus the -4 below)
      int len = 0;
      ListElem elem = handle.ref;
      int offset = handle.offset;
      if (offset == bufferSize) {
        elem = elem.next;
        offset = 0;
      }
      while (true) {
        if (elem == writePos.ref) {
          len += (writePos.offset - offset);
          break;
        }
        len += (bufferSize - offset);
        offset = 0;
        elem = elem.next;
      }
      len -= 4; // See comment above
      reWrite(handle, (len >> 21) & 0x7f);
      reWrite(handle, (len >> 14) & 0x7f);
      reWrite(handle, (len >> 7) & 0x7f);
      reWrite(handle, (len & 0x7f) | 0x80);
    }

    /**
     * Overwrites bytes in place with absolute puts and advances the passed handle, crossing into
     * the next element at a buffer boundary.
     */
    private final void reWrite(ListRef tmpRef, int b) {
      if (tmpRef.offset == bufferSize) {
        tmpRef.set(tmpRef.ref.next, 0);
      }
      tmpRef.ref.buf.put(tmpRef.offset++, (byte)b);
    }
  }
}
