/*
 * Opens a TCP connection to a FAST endpoint, sends one Hello message prefixed by its encoded
 * length, and prints the first decoded reply. The constructor builds the stream wrappers and two
 * codecs from one factory made by createFastCodecFactory. write and read then share that
 * connection, one codec each, so calls on one instance must not overlap.
 */
package se.fennevik.fixt.engine.example;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fennevik.fast.application.AppType;
import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastCodecFactory;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fast.scp.Util;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.Templates;

public class FastSocketTest {
    private Socket socket;

    /**
     * Scratch buffer that write reuses for every message, so the encoded size is known before any
     * byte reaches the socket.
     */
    private ByteArrayOutputStream tmpOut;
    private FastOutputStream tmpFastOut;
    private FastInputStream in;
    private FastOutputStream out;
    /**
     * Separate codecs for each direction, so outgoing and incoming messages never go through the
     * same codec instance.
     */
    private FastCodec encoder;
    private FastCodec decoder;

    public FastSocketTest(String host, int port) throws Exception {
        socket = new Socket(host, port);
        in = new FastInputStream(socket.getInputStream());
        out = new FastOutputStream(socket.getOutputStream());

        FastCodecFactory fastCodecFactory = createFastCodecFactory();
        encoder = fastCodecFactory.createFastCodec();
        decoder = fastCodecFactory.createFastCodec();

        tmpOut = new ByteArrayOutputStream();
        tmpFastOut = new FastOutputStream(tmpOut);
    }

    void write(Object obj) throws Exception {
        // Drops the previous message's bytes; without this, size and writeTo would also cover
        // earlier messages.
        tmpOut.reset();
        encoder.encodeMessage(obj, tmpFastOut);
        // Pushes any bytes still held by the FAST stream into tmpOut, so size counts the whole
        // message.
        tmpFastOut.flush();
        // Length prefix: a message that encodes to 40 bytes is sent as writeUInt28(40) followed by
        // those 40 bytes, then flushed.
        out.writeUInt28(tmpOut.size());
        tmpOut.writeTo(out);
        out.flush();
    }

    Object read() throws Exception {
        // Discards four bytes from the stream before decoding the next message from it.
        in.skip(4);
        return decoder.decodeMessage(in);
    }

    public static void main(String[] args) throws Exception {
        FastSocketTest socket = new FastSocketTest("localhost", 20000);
        Hello helloMsg = new Hello();
        helloMsg.setSenderName("AC#1");
        helloMsg.setVendorId("http://vendor.example/ns/FastSocketTest");
        // One write followed by one blocking read, so the program waits until a full reply has
        // been decoded.
        socket.write(helloMsg);
        System.out.println("read: " + socket.read());

        Thread.sleep(10000);
    }

    private static FastCodecFactory createFastCodecFactory() {
        // Combines the level-2 app types, templates and template-id mapping with the defaults from
        // se.fennevik.fix.Util. Because putAll runs in this order, a default id for the same key
        // replaces the level-2 one.
        Collection<AppType> apptypes = new ArrayList<AppType>();
        apptypes.addAll(Util.apptypesLevel2());
        apptypes.addAll(se.fennevik.fix.Util.createAppTypes());
        List<Template> templates = new ArrayList<Template>();
        templates.addAll(Util.templatesLevel2());
        Map<String, Long> tidMapping = new HashMap<String, Long>();
        tidMapping.putAll(Util.tidMappingLevel2());

        templates.addAll(se.fennevik.fix.Util.getDefaultTemplates().getTemplates());
        tidMapping.putAll(se.fennevik.fix.Util.getDefaultTidMapping());

        FastCodecFactory fastCodecFactory = new FastCodecFactory();
        fastCodecFactory.setAppTypes(apptypes);
        fastCodecFactory.setTemplates(new Templates(templates, null));
        fastCodecFactory.setTidMapping(tidMapping);
        return fastCodecFactory;
    }
}
