/*
 * Drives one shared test server with each kind of client and checks the answers. Socket clients
 * send text lines, JSON, length-prefixed protobuf and TLV, and WebSocket clients send text and
 * binary frames. Each Sent with key k and data a=1 must come back as a reply with the same key and
 * data and code 0. Pings, close reasons and refused connections are checked too.
 */
package xin.alum.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;

import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xin.alum.aim.TestServer.Client;
import xin.alum.aim.TestServer.WebClient;
import xin.alum.aim.constant.ChannelClose;
import xin.alum.aim.model.Reply;
import xin.alum.aim.model.proto.ReplyProto;
import xin.alum.aim.model.proto.SentProto;
import xin.alum.aim.util.JSONUtils;

class ServerTest {
    static TestServer.Receiver receiver;

    /**
     * Protobuf bytes of a Sent with key k and data a=1, reused by the binary tests.
     */
    static final byte[] SENT = SentProto.Model.newBuilder().setKey("k").putData("a", "1").build().toByteArray();

    @BeforeAll
    static void start() throws Exception {
        receiver = TestServer.start();
    }

    static void assertReply(ReplyProto.Model reply) {
        assertEquals("k", reply.getKey());
        assertEquals(0, reply.getCode());
        assertEquals(Map.of("a", "1"), reply.getDataMap());
    }

    static void assertReply(String json) {
        Reply reply = JSONUtils.fromJson(json, Reply.class);
        assertEquals("k", reply.getKey());
        assertEquals(0, reply.getCode());
        assertEquals(Map.of("a", "1"), reply.getData());
    }

    @Test
    void textLineComesBack() throws Exception {
        try (Client c = new Client(0)) {
            assertEquals("hello", c.send("hello\n").line());
        }
    }

    @Test
    void jsonSentIsAnsweredWithReplyEvenWhenSplitOverReads() throws Exception {
        try (Client c = new Client(1)) {
            assertReply(c.send("{\"key\":\"k\",\"data\":{\"a\":\"1\"}}").line());
            // The first half is sent alone and the pause makes it a separate read, so the decoder
            // must hold it until the rest arrives.
            c.send("{\"key\":\"k\",");
            Thread.sleep(200);
            assertReply(c.send("\"data\":{\"a\":\"1\"}}").line());
        }
    }

    @Test
    void protobufIsAnsweredLengthPrefixedWithoutAnException() throws Exception {
        Channel ch;
        try (Client c = new Client(3)) {
            ch = c.channel();
            // Four length bytes come first, then the body, matching LengthDecoder.
            c.out.writeInt(SENT.length);
            c.out.write(SENT);
            assertReply(ReplyProto.Model.parseFrom(c.frame()));
        }
        // Closing the client is recorded as an ordinary CLOSE, not as an exception.
        assertEquals(ChannelClose.CLOSE, receiver.closeOf(ch));
    }

    @Test
    void tlvIsAnsweredInTlvFraming() throws Exception {
        try (Client c = new Client(4)) {
            // The type field comes first; TagDecoder drops it and LengthDecoder then reads the
            // length.
            c.out.writeInt(3);
            c.out.writeInt(SENT.length);
            c.out.write(SENT);
            // The reply comes back with its own type field before the length and the body.
            assertEquals(4, c.in.readInt());
            assertReply(ReplyProto.Model.parseFrom(c.frame()));
        }
    }

    @Test
    void webSocketJsonTextFrameIsAnswered() throws Exception {
        WebClient ws = new WebClient("ws", "/");
        ws.socket.sendText("{\"key\":\"k\",\"data\":{\"a\":\"1\"}}", true);
        assertReply((String) ws.next());
        ws.socket.abort();
    }

    @Test
    void webSocketProtobufBinaryFrameIsAnswered() throws Exception {
        WebClient ws = new WebClient("ws", "/");
        ws.socket.sendBinary(ByteBuffer.wrap(SENT), true);
        assertReply(ReplyProto.Model.parseFrom((byte[]) ws.next()));
        ws.socket.abort();
    }

    @Test
    void pingIsAnsweredWithPong() throws Exception {
        int pings = receiver.pings.get();
        try (Client c = new Client(1)) {
            assertEquals("PONG", JSONUtils.fromJson(c.send("{\"key\":\"PING\"}").line(), Reply.class).getKey());
        }
        WebClient ws = new WebClient("ws", "/");
        ws.socket.sendPing(ByteBuffer.wrap("p".getBytes(StandardCharsets.UTF_8)));
        assertEquals(ByteBuffer.wrap("p".getBytes(StandardCharsets.UTF_8)), ws.next());
        ws.socket.abort();
        // One PING from the socket client and one WebSocket ping each count once.
        assertEquals(pings + 2, receiver.pings.get());
    }

    @Test
    void unknownFirstByteOrRefusedHandshakeCloses() throws Exception {
        try (Client c = new Client(9)) {
            assertTrue(c.closedByServer());
        }
        try (Client c = new Client(1)) {
            // X is not valid JSON, and the JSON client is closed by the server.
            assertTrue(c.send("X").closedByServer());
        }
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> new WebClient("ws", "/deny"));
        // The 403 comes from the Forbidden response that the handshake prepares before asking the
        // application.
        assertEquals(403, assertInstanceOf(WebSocketHandshakeException.class, refused.getCause()).getResponse().statusCode());
    }
}
