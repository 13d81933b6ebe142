/*
 * Contract for holders of pooled buffers that can hand buffers back on request.
 */
package se.fennevik.fixt.engine;

import java.nio.ByteBuffer;

interface BufferConsumer {

    public ByteBuffer release();

    int getTotalBufCount();

    int getSoftBufCount();

    int getLockedBufCount();

    boolean isImportant();

}
