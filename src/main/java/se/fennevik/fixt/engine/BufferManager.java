/*
 * Keeps a fixed pool of equal-size byte buffers, created up front as heap or direct buffers, and
 * hands them out through allocate. Registered consumers let allocate reclaim a buffer via release
 * once the free list is empty. unregister drains a consumer's buffers back into the free list.
 * free returns a single buffer.
 */
package se.fennevik.fixt.engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BufferManager {

    private final int bufferSize;
    private final List<ByteBuffer> free;
    private final int totalBufCount;
    private final List<BufferConsumer> consumers = new ArrayList<BufferConsumer>();
    private int lockedBufCount;
    private int softBufCount;
    private final static Logger log = LoggerFactory.getLogger(Com.class.getName());

    public BufferManager(int bufferSize, int count, boolean direct) {
        totalBufCount = count;
        this.bufferSize = bufferSize;
		free = new LinkedList<ByteBuffer>();
        for (int i = 0; i < count; i++) {
			free.add(direct ? ByteBuffer.allocateDirect(bufferSize) : ByteBuffer.allocate(bufferSize));
        }
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Sums the counts over all registered consumers; the two getters below return this snapshot,
     * not live values.
     */
    public void refreshBufCount() {
        lockedBufCount = 0;
        softBufCount = 0;
        for (BufferConsumer c : consumers) {
            lockedBufCount += c.getLockedBufCount();
            softBufCount += c.getSoftBufCount();
        }
    }

    public int getLockedBufCount() {
        return lockedBufCount;
    }

    public int getSoftBufCount() {
        return softBufCount;
    }

    public int getTotalBufCount() {
        return totalBufCount;
    }

    /**
     * Serves from the free list first. When it is empty, the buffer comes from one consumer,
     * picked in this order: the one with the most soft buffers, then the non-important one with
     * the most unlocked buffers, then the first registered one.
     */
    public ByteBuffer allocate() {
        if (free.isEmpty()) {
            // No free buffers: take one back from the consumer holding the most soft buffers
            BufferConsumer softestConsumer = null;
            // Starting at zero means consumers reporting zero are never picked; counts 0, 3, 3
            // choose the first consumer with 3.
            int softest = 0;
            for (BufferConsumer c : consumers) {
                int soft = c.getSoftBufCount();
                if (soft > softest) {
                    softest = soft;
                    softestConsumer = c;
                }
            }
            if (softestConsumer == null) {
                log.warn("No soft buffers found, trying to find a non-important consumer with unlocked buffers");
                for (BufferConsumer c : consumers) {
                    if (c.isImportant()) {
                        continue;
                    }
                    // Unlocked count, e.g. total 5 with 2 locked gives 3.
                    int soft = c.getTotalBufCount() - c.getLockedBufCount();
                    if (soft > softest) {
                        softest = soft;
                        softestConsumer = c;
                    }
                }
                if (softestConsumer == null) {
                    log.warn("No unlocked non-important consumers found");
                    // The last resort ignores importance and locking.
                    softestConsumer = (consumers.isEmpty() ? null : consumers.get(0));
                }
                if (softestConsumer == null) {
                    throw new RuntimeException("Could not release any byte buffers because all buffers where locked by other threads..");
                }
                log.warn("Trying to release: " + softestConsumer + ", this will break the consumer");
            }
            ByteBuffer buf = softestConsumer.release();
            // Null means the chosen consumer had nothing to give, so every consumer's counts are
            // logged before failing.
            if (buf == null) {
                log.error("Softest consumer=" + softestConsumer);
                for (BufferConsumer c : consumers) {
                    log.error("Consumer " + (c.isImportant() ? "(important) " : "") + "total=" + c.getTotalBufCount() + ", soft=" + c.getSoftBufCount() + ", locked=" + c.getLockedBufCount() + ", consumer=" + c);
                }
                throw new RuntimeException("Could not release any byte buffers");
            }
            // Resets position and limit so the caller sees the full capacity.
            buf.clear();
            return buf;
        } else {
            ByteBuffer buf = free.remove(0);
            buf.clear();
            return buf;
        }
    }

    public void register(BufferConsumer consumer) {
        consumers.add(consumer);
    }

    public void unregister(BufferConsumer consumer) {
        consumers.remove(consumer);
        ByteBuffer buf;
        // Loops until release returns null, moving every buffer the consumer still holds to the
        // free list.
        while ((buf = consumer.release()) != null) {
            free.add(buf);
        }
    }

    /**
     * The buffer is not cleared here; allocate clears it when handing it out.
     */
    public void free(ByteBuffer buf) {
        free.add(buf);
    }
}
