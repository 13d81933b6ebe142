package se.fennevik.fixt.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

abstract class OutputStreamEx extends OutputStream{
    
    /**
     * Writes the remaining bytes one by one and leaves the buffer position at its limit. The mask
     * passes negative bytes to write(int) as 0 to 255, so -1 becomes 255.
     */
    public void write(ByteBuffer buf) throws IOException{
        while(buf.hasRemaining()){
            write(0xff & buf.get());
        }
    }
    
    /**prepare a place to calculate frame length*/
    abstract public Object prepareFrameLength() throws IOException;
    
    /**write frame length of this message at the location originally returned
     * by {@link #prepareFrameLength}
     */
    abstract public void writeFrameLength(Object frameLengthWrite) throws
            IOException;
    
}
