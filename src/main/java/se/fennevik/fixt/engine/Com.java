/*
 * Runs a network event loop on the calling thread that accepts and services socket connections,
 * fires due timer tasks and dispatches decoded messages, all driven from run. Each iteration of
 * run applies interest ops queued by registerOps, then either selects or only polls when messages
 * are already buffered, services the selected keys, runs timer tasks and finally handles messages.
 * The selected keys and the connections with pending messages are kept across iterations, so a
 * batch cut short resumes where it stopped. Messages go to per-class session handlers, or to
 * Hello/Alert handling when no session is bound, and session events reach the ComListener with its
 * runtime failures wrapped in ComListenerException.
 */
package se.fennevik.fixt.engine;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fast.application.AppType;
import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastCodecException;
import se.fennevik.fast.io.FastCodecFactory;
import se.fennevik.fast.scp.Util;
import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fast.scp.messages.Reset;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.Templates;
import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.Logout;
import se.fennevik.fix.messages.Reject;
import se.fennevik.fix.messages.SequenceReset;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TestRequest;
import se.fennevik.marketmodel.SessionLogoutStatus;
import se.fennevik.util.GCMonitor;
import se.fennevik.util.HierarchicalTimer;
import se.fennevik.util.statcounter.StatCounter;

/**
 * Non-blocking network engine that drives connections, sessions and timer tasks from a single selector loop.
 */
public class Com {

	/** Vendor ID built from the implementation title and version of this package. */
	private static final String vendorId = Hello.getVendorIdWithImplementationTitleVersion("http://vendor.example", Com.class.getPackage());
	private String vendorIdExtra;
	/**
	 * Events run can report; run returns one only when the caller's exit set is null or contains
	 * it.
	 */
	public enum ComEventType {
		READ,
		WRITE,
		MSG_RECEIVED,
		CONNECT,
		ACCEPT,
		DISCONNECT
	};
	private static final Logger log = LoggerFactory.getLogger(Com.class.getName());

	/**
	 * The same limit caps both the timer-task batch and the incoming-message batch of each loop
	 * iteration.
	 */
	private static final int MAX_BATCH_TIME = 50; // max execution time (ms) for incoming message batch processing

	// helpers for high-level performance counters for production environment
	private final GCMonitor gcMonitor = new GCMonitor();

	/**
	 * Each counter below is also added to timeStatCounters in the constructor, and that list is
	 * what the stall warning in run prints.
	 */
	private final StatCounter instrumentationComLoopStatCounter; // main com loop...
	private final StatCounter instrumentationSelectSocketsStatCounter; // ...select sockets...
	private final StatCounter instrumentationServiceSocketsStatCounter; // ...service sockets...
	private final StatCounter instrumentationRunTimerTasksStatCounter; // ...run timer tasks...
	private final StatCounter instrumentationHandleIncomingMessagesStatCounter; // ...handle incoming messages...
	private final List<StatCounter> timeStatCounters = new ArrayList<StatCounter>(); // ...total time

	/**
	 * Nested section timings for the current loop iteration; run resets it in its finally block
	 * after the stall check, so a warning shows only the slow iteration's breakdown.
	 */
	HierarchicalTimer hierarchicalTimer = new HierarchicalTimer("main loop");

	private final FastCodecFactory fastCodecFactory;
	private final Selector selector;
	private final BufferManager bufmgr;
	/**
	 * Keyed by exact message class, because handleSessionMessage looks up msg.getClass(); a
	 * subclass of a registered type finds no handler and goes to the listener instead.
	 */
	private final Map<Class<?>, MsgHandler> sessionMsgHandlers = new HashMap<Class<?>, MsgHandler>();
	private ComListener listener;
	/**
	 * TIDs of Heartbeat, TestRequest, Logon, Logout and SequenceReset, taken from the codec's
	 * merged tid mapping and scanned by isNoResendTID.
	 */
	private final long[] noResendTIDs;

	/**
	 * Stays null until registerSessionLookup is called; until then getSession returns null for
	 * every sender name.
	 */
	private SessionLookup sessionLookup;


    /**
     * Null templates and mapping select the default FIX templates and tid mapping, added after the
     * Level 2 ones.
     */
    public Com(int bufferSize, int count, boolean direct)
    throws IOException
    {
    	this(bufferSize, count, direct, null, null);
    }

    /**
     * Create new Com with explicitly set (or possibly null) application dictionary. If you supply an app dictionary you must also
     * supply a tid mapping. The Level 2 templates are always included; if no app dictionary is supplied the default FIX templates
     * and tid mapping are used.
     * @param bufferSize dimension of buffers used by connections
     * @param count number of buffers
     * @param direct true if buffers are to be of type direct
     * @param fastTemplates application dictionary, may be null
     * @param fastTidMapping tid mapping corresponding to application dictionary, required when fastTemplates is given
     */
    public Com(int bufferSize, int count, boolean direct, Templates fastTemplates, Map<String, Long> fastTidMapping) {

    	instrumentationComLoopStatCounter = StatCounter.newInstance("com-loop-total-execution-time-ns");
    	instrumentationSelectSocketsStatCounter = StatCounter.newInstance("com-loop-select-sockets-execution-time-ns");
    	instrumentationServiceSocketsStatCounter = StatCounter.newInstance("com-loop-service-sockets-execution-time-ns");
    	instrumentationRunTimerTasksStatCounter = StatCounter.newInstance("com-loop-run-timer-tasks-execution-time-ns");
    	instrumentationHandleIncomingMessagesStatCounter = StatCounter.newInstance("com-loop-handle-incoming-messages-execution-time-ns");

    	// add counters for printout in warning output
    	timeStatCounters.add(instrumentationComLoopStatCounter);
    	timeStatCounters.add(instrumentationSelectSocketsStatCounter);
    	timeStatCounters.add(instrumentationServiceSocketsStatCounter);
    	timeStatCounters.add(instrumentationRunTimerTasksStatCounter);
    	timeStatCounters.add(instrumentationHandleIncomingMessagesStatCounter);

        // The factory is built before the TID lookups below, which read its merged tid mapping.
        fastCodecFactory = createFastCodecFactory(fastTemplates, fastTidMapping);
        bufmgr = new BufferManager(bufferSize, count, direct);

        // Open selector
        try {
        	selector = Selector.open();
        }
        catch (IOException ex) {
        	throw new Error("Could not open selector", ex);
        }

        Map<String, Long> tidMapping = fastCodecFactory.getTidMapping();
        // Each value is unboxed from the mapping, so a supplied tid mapping that lacks any of
        // these five names makes the constructor throw NullPointerException.
        noResendTIDs = new long[5];
        noResendTIDs[0] = tidMapping.get("Heartbeat");
        noResendTIDs[1] = tidMapping.get("TestRequest");
        noResendTIDs[2] = tidMapping.get("Logon");
        noResendTIDs[3] = tidMapping.get("Logout");
        noResendTIDs[4] = tidMapping.get("SequenceReset");

        // Only the message types registered below have session handlers; any other decoded type is
        // passed to listener.onMessageReceived instead.
        sessionMsgHandlers.put(Logon.class, new MsgHandler() {
        	@Override
        	public void handleMessage(Object msg, Session session)
        	throws Exception
        	{
        		session.onLogon((Logon)msg);
        	}
        });

        sessionMsgHandlers.put(TestRequest.class, new MsgHandler() {
        	@Override
        	public void handleMessage(Object msg, Session session)
        	throws Exception
        	{
        		session.onTestRequest((TestRequest)msg);
        	}
        });

        sessionMsgHandlers.put(Heartbeat.class, new MsgHandler() {
        	@Override
            public void handleMessage(Object msg, Session session)
        	throws Exception
        	{
                // Nothing to do; reception is registered for all messages
            }
        });

        sessionMsgHandlers.put(Logout.class, new MsgHandler() {
        	@Override
            public void handleMessage(Object msg, Session session)
        	throws Exception
        	{
        		session.onLogout((Logout)msg);
        	}
        });

        sessionMsgHandlers.put(SequenceReset.class, new MsgHandler() {
        	@Override
            public void handleMessage(Object msg, Session session)
        	throws Exception
        	{
        		session.onSequenceReset((SequenceReset)msg);
        	}
        });

        // Reset and Hello act on the transport connection, and a session may currently have none,
        // in which case the message is dropped.
        sessionMsgHandlers.put(Reset.class, new MsgHandler() {
        	@Override
            public void handleMessage(Object msg, Session session)
        	throws Exception
        	{
        		Connection conn = session.getConnection();
        		if (conn != null) {
        			conn.onReset((Reset)msg);
            	}
        	}
        });

        sessionMsgHandlers.put(Alert.class, new MsgHandler() {
        	@Override
            public void handleMessage(Object msg, Session session)
        	throws Exception
        	{
        		Connection conn = session.getConnection();
				Alert alert = (Alert)msg;
        		if (conn != null)
        			conn.onAlert(alert);

        		// The listener hears of every Alert, even when the session has no connection.
        		if (listener != null)
        			listener.onAlert(session, alert);
        	}
        });

        sessionMsgHandlers.put(Hello.class, new MsgHandler() {
        	@Override
            public void handleMessage(Object msg, Session session)
        	throws Exception
        	{
        		Connection conn = session.getConnection();
        		if (conn != null) {
    				conn.onHello((Hello)msg);
            	}
        	}
        });

        // Schedule the idle monitoring task
        timerTasks.add(new IdleMonitoringTask(System.currentTimeMillis() + 1000));

        log.debug("Com initiated with: buffer size = " + bufferSize + ", buffer count = " + count + ", direct buffers = " + direct);
    }

    /** Returns the vendor id, extended with "/<vendorIdExtra>" when an extra part has been set. */
    public String getVendorId() {
    	// Example: with the extra part "gw1" the result is the base id followed by "/gw1"; a null
    	// extra part leaves the base id unchanged.
    	if (vendorIdExtra == null)
    		return vendorId;
    	return vendorId + "/" + vendorIdExtra;
    }

    /** Sets an extra part that is appended to the vendor id. */
    public void setVendorIdExtra(String vendorIdExtra) {
    	this.vendorIdExtra = vendorIdExtra;

    }

	/**
	 * Replaces any previously registered lookup; getSession consults it on each call.
	 */
	public void registerSessionLookup(SessionLookup s) {
    	sessionLookup = s;
    }

    private FastCodecFactory createFastCodecFactory(Templates fastTemplates, Map<String, Long> fastTidMapping) {

    	// An app dictionary without its mapping is rejected up front; a mapping given without
    	// templates is ignored and the defaults are used.
    	if (fastTemplates != null && fastTidMapping == null) {
    		throw new NullPointerException("Missing fastTidMapping");
    	}

    	Collection<AppType> apptypes = new ArrayList<AppType>();
		// Level 2 app types, templates and TIDs always come first, followed by either the supplied
		// dictionary or the default FIX one.
		apptypes.addAll(Util.apptypesLevel2());
		apptypes.addAll(se.fennevik.fix.Util.createAppTypes());

		List<Template> templates = new ArrayList<Template>();
		Map<String, Long> tidMapping = new HashMap<String, Long>();

		templates.addAll(Util.templatesLevel2());
		tidMapping.putAll(Util.tidMappingLevel2());
		// putAll on the HashMap lets a later entry with the same name override the Level 2 TID for
		// that name.
		if (fastTemplates != null) { templates.addAll(fastTemplates.normalize().getTemplates()); tidMapping.putAll(fastTidMapping); }
		else {
			templates.addAll(se.fennevik.fix.Util.getDefaultTemplates().getTemplates());
			tidMapping.putAll(se.fennevik.fix.Util.getDefaultTidMapping());
		}

    	FastCodecFactory fastCodecFactory = new FastCodecFactory();
    	fastCodecFactory.setAppTypes(apptypes);
     	fastCodecFactory.setTemplates(new Templates(templates,null));
    	fastCodecFactory.setTidMapping(tidMapping);
    	return fastCodecFactory;
    }

    /**
     * Linear scan of the five entries; for example a tid equal to the mapped Heartbeat TID gives
     * true, while an application message TID gives false.
     */
    boolean isNoResendTID(long tid) {
    	for (long noResendTID : noResendTIDs)
    	{
    		if (tid == noResendTID)
    		{
    			return true;
    		}
    	}
    	return false;
    }

	public void setListener(ComListener listener) {
		this.listener = listener;
	}

    /**
     * Opens a listening socket for client connections, bound to the provided address.
     * TODO remove this method and let user open socket and create connection himself.
     */
    public void openClientSocket(SocketAddress address)
    throws IOException
    {
        ServerSocketChannel channel = ServerSocketChannel.open();
        channel.configureBlocking(false);
        try {
            channel.socket().bind(address);
        }
        catch (IOException e) {
            channel.close();
            throw e;
        }
        // The server channel is its own attachment, which is why key scans test the attachment
        // with instanceof Connection before casting.
        channel.register(selector, SelectionKey.OP_ACCEPT, channel);
    }


	/**
	 * Creates a new FastCodec instance for this Com object.
	 * @return a new FastCodec object.
	 */
	FastCodec createFastCodec() {
	    return fastCodecFactory.createFastCodec();
    }

	/**
	 * Lookup session. Uses sender name to get the session.
	 */
	Session getSession(String senderName) {
		return sessionLookup == null ? null : sessionLookup.lookup(senderName);
	}

	/**
	 * A null validEvts makes every event an exit event; otherwise events outside the set become
	 * null, which callers read as keep looping. Example: with {MSG_RECEIVED}, READ yields null and
	 * MSG_RECEIVED yields MSG_RECEIVED.
	 */
	private ComEventType filter(ComEventType evt, Set<ComEventType> validEvts) {
    	if (validEvts == null)
    		return evt;

    	return validEvts.contains(evt) ? evt : null;
    }

	/**
	 * Adds the connection to the weakly held set that IdleMonitoringTask checks about once a
	 * second; adding it twice has no effect.
	 */
	public void monitorConnection(Connection conn) {
		activeConnections.add(conn);
	}

	// Register incoming socket operation for specified connection.
	void registerOps(Connection connection, int ops) {
		// Only records the wanted interest ops; run applies them before its next select, and a
		// later call for the same connection before then replaces the earlier value.
		this.ops.put(connection, ops);
	}

	/**
	 * Scans every registered key, not just the selected ones, so connections holding read but
	 * unhandled messages are found even when their sockets have nothing new.
	 */
	private Set<Connection> getConnectionsWithMessages(Selector selector) {
		// Collect the connections that have pending messages
		Set<Connection> conns = new HashSet<Connection>(10);
		for (Iterator<SelectionKey> iter = selector.keys().iterator(); iter
				.hasNext();) {
			SelectionKey key = iter.next();
			// Server socket keys carry their ServerSocketChannel and are skipped here.
			if (key.attachment() != null && key.attachment() instanceof Connection) {
				Connection conn = (Connection)key.attachment();
				if (conn.hasMessage())
					conns.add(conn);
			}
		}
		return conns;
	}

	/**
	 * Each execution checks every monitored connection and then queues a fresh instance of itself
	 * about one second later.
	 */
	private class IdleMonitoringTask extends TimerTask {
		public IdleMonitoringTask(long time) {
			super(time);
		}

		@Override
		public void execute() {
			for (Iterator<Connection> it = activeConnections.iterator(); it.hasNext(); ) {
				Connection conn = it.next();
				if (conn == null) {
					// Connection has been garbagecollected
					it.remove();
				}
				else {
					hierarchicalTimer.start("activity control", conn.toString());
					conn.activityControl();
					hierarchicalTimer.stop("activity control");
					// The state is read after activityControl, so a connection that ends up
					// DISCONNECTED during that call is dropped in the same pass.
					if (conn.getState() == Connection.State.DISCONNECTED) {
						it.remove();
					}
				}
			}
			reschedule();
		}

		/**
		 * The next time comes from the current clock rather than executionTime, so a late run does
		 * not trigger catch-up runs in quick succession.
		 */
		private void reschedule() {
			long now = System.currentTimeMillis();
			timerTasks.add(new IdleMonitoringTask(now + 1000L));
		}

		@Override
		public String toString() {
			return "IdleMonitoringTask[time=" + executionTime + "]";
		}
	}
	/*****************************
	 * TIMER TASK SUPPORT
	 *****************************/
	private abstract class TimerTask implements Comparable<TimerTask> {

	    // the desired execution time of this task
	    public final long executionTime;
		public TimerTask(long time) {
			this.executionTime = time;
		}

		/**
		 * Called by runTimerTasks while the task is still at the head of the queue; it may add new
		 * tasks, as IdleMonitoringTask does.
		 */
		public abstract void execute();

	    /**
	     * Orders by ascending executionTime with comparisons rather than a subtraction that could
	     * overflow when cast to int; equal times compare as 0, leaving their queue order
	     * unspecified.
	     */
	    public int compareTo(TimerTask t) {
	    	return executionTime == t.executionTime ? 0 :
	    		executionTime > t.executionTime ? 1 : -1;
	    }
	}

	/*
	 * Run due timer tasks in execution time order, for at most maxBatchTime (milliseconds)
	 */
	private long runTimerTasks(Queue<TimerTask> timerTasks, long maxBatchTime) {
		// Returns milliseconds until the next queued task, Long.MAX_VALUE for an empty queue, or
		// zero or less when it stopped on the time limit with due tasks left.
		long t0 = System.currentTimeMillis();
		long timeToNextTimerTask;
		while (true) {
			timeToNextTimerTask = Long.MAX_VALUE;
			TimerTask nextTimerTask = timerTasks.peek();
			if (nextTimerTask == null) // No more timer tasks queued
				break;

			timeToNextTimerTask = nextTimerTask.executionTime - System.currentTimeMillis();
			if (timeToNextTimerTask > 0) // Wait for next task to come up
				break;

			// The limit is checked before each task, so the first due task runs in practice and
			// the batch can overshoot. Example: with 30 ms tasks and a 50 ms limit, tasks start at
			// 0 and 30 ms, and the check at 60 ms stops the loop.
			if (System.currentTimeMillis() - t0 > maxBatchTime) {
				// The batch for timer tasks has consumed its allocated time, break out
				if (log.isTraceEnabled())
					log.trace("timer task: max batch time reached (" + maxBatchTime + " ms); breaking timer task processing");
				break;
			}

			nextTimerTask.execute();
			// Removal comes after execute and matches by identity, so a task queued during execute
			// is not removed in place of this one, even at the same time.
			timerTasks.remove(nextTimerTask);
		}

		return timeToNextTimerTask;
	}

	/**
	 * Initialized at its declaration, so it exists before the constructor body queues the first
	 * IdleMonitoringTask.
	 */
	private final PriorityQueue<TimerTask> timerTasks = new PriorityQueue<TimerTask>();
	/**
	 * Backed by a WeakHashMap, so a connection no longer strongly referenced elsewhere can drop
	 * out of the set without an explicit removal.
	 */
	private final Set<Connection> activeConnections = Collections.newSetFromMap(new WeakHashMap<Connection, Boolean>());

	// Socket select support - for any socket operation
	private final ConcurrentHashMap<Connection, Integer> ops = new ConcurrentHashMap<Connection, Integer>();

	/**
	 * Selected keys left over from an iteration that returned or broke out early; while it is
	 * non-empty, run skips applying ops and selecting and services these first.
	 */
	private Set<SelectionKey> keys = new HashSet<SelectionKey>();

	/**
	 * Connections still waiting for their turn in the message batch; refilled only once empty, so
	 * connections cut off by the batch time limit are handled before a new scan.
	 */
	private Set<Connection> conns = new HashSet<Connection>();



	/**
	 * Returns the first event that passes filter against exitEvents, or null once timeout
	 * milliseconds have passed; a timeout of zero or less returns null at the first check.
	 */
	public ComEventType run(long timeout, Set<ComEventType> exitEvents)
	throws IOException, ComListenerException
	{
		long endTime = System.currentTimeMillis() + timeout;

		// End time of the previous iteration, used by the stall check in the finally block.
		long lastNow = System.currentTimeMillis();

		while (true) {
			try {
				hierarchicalTimer.enter("main loop");
    		long currentTime = System.currentTimeMillis();

    		// Start timing for main com loop
    		instrumentationComLoopStatCounter.startTimer();
    		// The finally block still runs on this return, so the stall check covers this
    		// iteration too.
    		if (currentTime >= endTime) {
    			return null;
    		}

    		// select sockets: If incoming messages does not await, waste time waiting on network events
    		hierarchicalTimer.start("socket select");
    		instrumentationSelectSocketsStatCounter.startTimer();
    		// Example: with 40 ms left until endTime and the next timer task due in 25 ms, the
    		// wait becomes 25 ms; an overdue task gives a negative value, which leads to selectNow
    		// below.
    		long selectTimeout = 100;
    		if (endTime - currentTime < selectTimeout)
    			selectTimeout =endTime - currentTime;

 			// Check whether this time out should be adjusted (shorter) due to an upcoming timer tasks
			long timeToNextTimerTask = timerTasks.peek() == null ? Long.MAX_VALUE :
				timerTasks.peek().executionTime - currentTime;
			if (timeToNextTimerTask < selectTimeout)
				selectTimeout = timeToNextTimerTask;
			hierarchicalTimer.stop("socket select");
			// Ops are applied and select is called only after every previously selected key has
			// been serviced, so keys left by an early return are handled first.
			if (keys.isEmpty()) {
				// Apply registered interest ops before selecting

				for (Iterator<Map.Entry<Connection, Integer>> it = ops.entrySet().iterator(); it.hasNext(); ) {
					hierarchicalTimer.enter("service sockets");
					Map.Entry<Connection, Integer> op = it.next();
					// Removing the entry first means each registration is applied once;
					// registering again queues a new one for a later pass.
					it.remove();
					Connection conn = op.getKey();
					SelectableChannel channel = conn.getChannel();
					// Socket could have been closed
					if (channel.isOpen()) {
						SelectionKey key = channel.keyFor(selector);
						if (key == null) {
							// A connection's first registration attaches the connection itself,
							// which the servicing loop and getConnectionsWithMessages rely on when
							// casting the attachment.
							channel.register(selector, op.getValue(), conn);
						} else {
							key.interestOps(op.getValue());
						}
					}
				}

					// Perform socket select
					if (log.isTraceEnabled())
						log.trace("before select(" + selectTimeout + ")");
					// Blocking select is skipped when messages are already waiting, so they are
					// not delayed by up to selectTimeout, and when the timeout is zero or
					// negative, since select(0) blocks indefinitely.
					if (getConnectionsWithMessages(selector).isEmpty() && selectTimeout > 0)
						selector.select(selectTimeout);
					else
						selector.selectNow();

					if (log.isTraceEnabled())
						log.trace("after select(" + selectTimeout + ")");


				// This is the selector's own selected-key set, so the it.remove() calls below are
				// what clear keys before the next select.
				keys = selector.selectedKeys();
			}

			// -----------------
			// ...select sockets
			// -----------------
			long instrumentationSelectElapsedTime = instrumentationSelectSocketsStatCounter.setElapsedTime();

			// ---------------------
			// Start timing for service sockets
			// ---------------------
			instrumentationServiceSocketsStatCounter.startTimer();

			// Check all registered I/O operations...
			for (Iterator<SelectionKey> it = keys.iterator(); it.hasNext(); ) {
				SelectionKey key = it.next();
				it.remove();
				if (!key.isValid())
					continue;

				// Got new client connection
				if (key.isAcceptable()) {
					try {
						ServerSocketChannel serverCh = (ServerSocketChannel)key.channel();
						SocketChannel ch = serverCh.accept();
						ch.configureBlocking(false);

						Connection conn = new Connection(ch, bufmgr, this);
						conn.accept();
					}
					catch (Exception e) {
						log.warn("Could not accept client connection", e);
					}
					// ACCEPT is reported even if setting up the new connection failed, since the
					// catch above only logs.
					ComEventType evt = filter(ComEventType.ACCEPT, exitEvents);
					if (evt != null)
						return evt;
					// Remaining selected keys are serviced in the next iteration
					break;
				}

				// Network I/O operation on established connection
				Connection conn = (Connection)key.attachment();

				// Check whether connection is ready to finish
				if (key.isConnectable()) {
					conn.doConnect();
					ComEventType evt = filter(ComEventType.CONNECT, exitEvents);
					// An invalid key after the operation means the channel was closed or its key
					// cancelled during it; the operation's own event takes priority over
					// DISCONNECT, and with neither wanted the rest of this key is skipped. The
					// write and read branches follow the same rule.
					if (!key.isValid()) {
						if (evt != null)
							return evt;

						evt = filter(ComEventType.DISCONNECT, exitEvents);
						if (evt != null)
							return evt;
						else
							continue;
					}
					if (evt != null)
						return evt;
				}

				hierarchicalTimer.start("write", conn.toString());
				// Check for pending data for sending
				if (key.isWritable()) {
    				conn.doWrite();
					ComEventType evt = filter(ComEventType.WRITE, exitEvents);
					if (!key.isValid()) {
						if (evt != null)
							return evt;

						evt = filter(ComEventType.DISCONNECT, exitEvents);
						if (evt != null)
							return evt;
						else
							continue;
					}
					if (evt != null)
						return evt;
				}
				hierarchicalTimer.stop("write");

				hierarchicalTimer.start("read", conn.toString());
				// Check for incoming data
				if (key.isReadable()) {
					conn.doRead();
					ComEventType evt = filter(ComEventType.READ, exitEvents);
					if (!key.isValid()) {
						if (evt != null)
							return evt;

						evt = filter(ComEventType.DISCONNECT, exitEvents);
						if (evt != null)
							return evt;
						else
							continue;
					}
					if (evt != null)
						return evt;
				}
				hierarchicalTimer.stop("read");
			}

			// --------------------------
			// ...service network sockets
			// --------------------------
			instrumentationServiceSocketsStatCounter.setElapsedTime();

			// --------------------
			// Run timeout tasks for at most maxBatchTime
			//     TODO: timer (on it's own thread??)
			// --------------------
			hierarchicalTimer.exit("service sockets");
			hierarchicalTimer.enter("run timer tasks");
			instrumentationRunTimerTasksStatCounter.startTimer();
			timeToNextTimerTask = runTimerTasks(timerTasks, MAX_BATCH_TIME);
			instrumentationRunTimerTasksStatCounter.setElapsedTime();
			hierarchicalTimer.exit("run timer tasks");

			// ---------------------
			// Get active connections with new pending messages (may have been added in previous iteration)
			// ---------------------
			if (conns.isEmpty()) {
				// The scan also picks up connections whose messages were read in the servicing
				// step just above.
				conns = getConnectionsWithMessages(selector);
			}

			// -------------------------
			// Start timing for incoming messages
			// -------------------------
			long t0 = System.currentTimeMillis();
			long now = t0;
			// Process incoming messages
			instrumentationHandleIncomingMessagesStatCounter.startTimer();
			// One message is taken per connection per pass, and the batch stops once
			// MAX_BATCH_TIME ms have passed since t0. Example: with three connections and 30 ms
			// handlers, two are handled and the third waits in conns.
			for (Iterator<Connection> it = conns.iterator(); it.hasNext() && (now - t0 < MAX_BATCH_TIME); now = System.currentTimeMillis()) {
				hierarchicalTimer.enter("incoming msgs");
				Connection conn = it.next();
				// Removed before handling, so a connection that fails or returns early is not
				// processed twice; if it still has messages a later scan adds it again.
				it.remove();
				Session session = conn.session;

				// Computed up front so handled messages, rejected decode errors and parse failures
				// can all return MSG_RECEIVED.
				ComEventType evt = filter(ComEventType.MSG_RECEIVED, exitEvents);
				try {
					Object msg = conn.nextMessage();
					if (session != null)
						handleSessionMessage(msg, session);
					else
						handleConnectionMessage(msg, conn);
				}
				catch (IOException e) {
					// A decode failure that still produced a StandardHeader on a connection with a
					// session is answered with a Reject and the connection is kept; any other
					// parse failure disconnects it.
					if (session != null && e instanceof FastCodecException && ((FastCodecException)e).getDecodedMessage() instanceof StandardHeader) {
						handleSessionMessageDecodeError((StandardHeader)((FastCodecException)e).getDecodedMessage(), session, (FastCodecException)e);
						if (evt != null)
							return evt;
						continue;
					}
					log.warn("Could not parse message", e);
					conn.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
					if (evt != null)
        				return evt;
					else {
						evt = filter(ComEventType.DISCONNECT, exitEvents);
						if (evt != null)
	        				return evt;
						else
							continue;
					}
				}

				if (evt != null)
					return evt;
			}

			// -------------------------
			// ...handle incoming messages
			// -------------------------
			instrumentationHandleIncomingMessagesStatCounter.setElapsedTime();

			hierarchicalTimer.exit("incoming msgs");

			// The select phase's elapsed time is passed so it can be subtracted from the loop
			// total.
			instrumentationComLoopStatCounter.setElapsedTimeWithSubtract(instrumentationSelectElapsedTime);

			} finally {
			// loop iteration stall warning and reset
			hierarchicalTimer.exit("main loop");
			// Measured from the end of the previous iteration, so the warning covers the whole
			// iteration including select; for example a previous end of 1000 and now 1620 warns of
			// 620 ms.
			long now = System.currentTimeMillis();
			gcMonitor.updateOncePer100Ms(now);
			if (now - lastNow > 500) {
				log.warn("This application has been stalling. Com loop execution took " + (now - lastNow) + " ms (greater than warning threshold " + 500 + "ms); gcCount=" + gcMonitor.getCountDiff() + " gcTime=" + gcMonitor.getTimeDiffAsTwoDigitString() + " " + StatCounter.getValuesAsTime(timeStatCounters) + " " + hierarchicalTimer);
			}
			lastNow = now;
			hierarchicalTimer.reset();
			}
		}
	}

	boolean authenticate(String username, String password) {

		// TODO Implement with config logic
		return true;
	}

    final Selector selector() {

        return selector;
    }

    // TODO if we kill user would we never talk to his session again..? if so, purge session list..?
    // TODO Det ska inte vara någon session i connection.
    void onDisconnected(Connection connection, Session session, DisconnectStatus reason) {

    	// Connections without a session produce no listener callback.
    	if (session == null)
    		return;

        if (listener != null)
        {
        	try {
        		listener.onSessionDisconnect(session, reason);
        	}
        	catch (RuntimeException e) {
        		// Listener failures are wrapped so run's callers see them as ComListenerException;
        		// onLogout and onLogon below do the same.
        		throw new ComListenerException(e);
        	}

        }
    }

    BufferManager getBufferManager() {

        return bufmgr;
    }

    final void onLogout(Session session, SessionLogoutStatus reason) {

        if (log.isDebugEnabled())
        {
            log.debug("Session logout: " + session + ", reason=" + reason);
        }
        if (listener != null)
        {
            try {
            	listener.onSessionLogout(session, reason);
            }
        	catch (RuntimeException e) {
        		throw new ComListenerException(e);
        	}

        }
    }

    final void onLogon(Session session, boolean reset) {

    	if (log.isDebugEnabled()) {
            log.debug("Session logon: " + session);
    	}
        if (listener != null) {
            try {
            	listener.onSessionLogin(session, reset);
            }
        	catch (RuntimeException e) {
        		throw new ComListenerException(e);
        	}
        }
    }

	private void handleConnectionMessage(Object msg, Connection conn) {

		hierarchicalTimer.start("connection message", msg.getClass().getName());

		Class<?> msgClass = msg.getClass();
		// Without a bound session, only the exact Hello or Alert classes are accepted; anything
		// else disconnects with INVALID_MESSAGE_RECEIVED.
		if (msgClass.equals(Hello.class))
			conn.onHello((Hello)msg);
		else if (msgClass.equals(Alert.class))
			conn.onAlert((Alert)msg);
		else {
			log.warn(conn.logPrefix() + "Unexpected message received; only expecting Hello or Alert: " + msg);
			conn.disconnect(DisconnectStatus.INVALID_MESSAGE_RECEIVED);
		}

		hierarchicalTimer.stop("connection message");
    }

    private void handleSessionMessage(Object msg, Session session) {

    	hierarchicalTimer.start("session message", msg.getClass().getName());

    	// Every StandardHeader except Logon reports its MsgSeqNum to the session before its
    	// handler runs.
    	if (!msg.getClass().equals(Logon.class) && msg instanceof StandardHeader) {
    		session.onMessageReceived(((StandardHeader)msg).getMsgSeqNum());
    	}

        MsgHandler handler = sessionMsgHandlers.get(msg.getClass());
        try {
        	// Handled types then also reach onHandledMessageReceived; types without a handler go
        	// only to onMessageReceived.
        	if (handler != null)
        	{
            	handler.handleMessage(msg, session);
            	if (listener != null && msg instanceof StandardHeader)
            	{
                	listener.onHandledMessageReceived(session, (StandardHeader)msg);
            	}
            }
        	else if (listener != null)
        	{
        		listener.onMessageReceived(session, (StandardHeader)msg);
        	}
        }
        catch (ComListenerException e) {
        	// Already-wrapped listener failures pass through unchanged; this catch must stay
        	// before the RuntimeException one, or they would be wrapped twice.
        	throw e;
        }
       catch (RuntimeException e) {
    		throw new ComListenerException(e);
    	}
        catch (Exception e) {
        	// Checked exceptions from handlers are only logged, so message processing continues.
        	log.warn("Handler throwed exception for msg: " + msg, e);
        }
        hierarchicalTimer.stop("session message");
    }

    private void handleSessionMessageDecodeError(StandardHeader msg, Session session, FastCodecException ex) {

		log.warn("Decode error", ex);
		// The Reject refers back to the partly decoded header: its sequence number and message
		// type, with the sender's comp and sub IDs as target.
		Reject reject = new Reject();
		reject.setRefSeqNum(msg.getMsgSeqNum());
		reject.setSenderCompID("VENDOR");
		if (msg.getSenderCompID() != null)
			reject.setTargetCompID(msg.getSenderCompID());
		else
			reject.setTargetCompID("UNKNOWN");

		reject.setTargetSubID(msg.getSenderSubID());
		reject.setRefMsgType(msg.getMsgType());
		String message = ex.getMessage();
		String fastField = ex.getFastField();
		// Example: message "bad length" with field "Price" gives "bad length (field Price)"; with
		// neither, no text is set.
		if (message != null)
		{
			if (fastField != null)
				reject.setText(message + " (field " + fastField + ")");
			else
				reject.setText(message);
		}
		else if (fastField != null)
			reject.setText("(field " + fastField + ")");

		try {
			// A failed write is only logged; the caller then goes on with the next connection.
			session.write(reject);
		}
		catch (Exception e) {
			log.warn("Exception for msg: " + msg, e);
		}
    }

    /**
     * Handler for one session message type
     */
    private abstract class MsgHandler {

        /**
         * Each implementation casts msg to the type it was registered under.
         */
        public abstract void handleMessage(Object msg, Session session)
        throws Exception;
    }

    /**
     * Maps a sender name to its session; set through registerSessionLookup and used by getSession.
     */
    public interface SessionLookup {
    	Session lookup(String senderName);
    }
}
