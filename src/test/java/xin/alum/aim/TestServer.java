/*
 * Boots the Spring application on a free port, installs a Receiver that refuses some handshakes
 * and records pings and closes, and waits until the port accepts connections. The static context
 * and port are shared by every helper: clients connect to that port and Client.channel reads
 * Sessions from the context, so start must run before any client is built. Client speaks the raw
 * socket protocol, a leading code byte then newline-ended JSON lines or length-prefixed frames.
 * WebClient queues WebSocket frames for polling.
 */
package xin.alum.aim;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import xin.alum.aim.constant.ChannelClose;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.handler.AimReceiver;
import xin.alum.aim.model.Message;
import xin.alum.aim.model.Reply;
import xin.alum.aim.util.JSONUtils;

/**
 * Starts the server as AimApplication does, with an application's own receiver, and offers clients.
 */
public final class TestServer {
    /**
     * Set by start; bean and Client.channel fail with a null context until then.
     */
    public static ConfigurableApplicationContext context;
    public static int port;

    /**
     * Refuses socket handshakes that start with 'X' and WebSocket upgrades to /deny; records closes
     * and pings.
     */
    public static class Receiver extends AimReceiver {
        public final Map<Channel, ChannelClose> closes = new ConcurrentHashMap<>();
        public final AtomicInteger pings = new AtomicInteger();

        @Override
        public boolean onHandShake(Channel ch, ByteBuf in) {
            // An empty buffer is accepted. getByte reads at an absolute index without moving
            // readerIndex, so the inspected byte stays in the buffer.
            return !(in.isReadable() && in.getByte(in.readerIndex()) == 'X');
        }

        @Override
        public boolean onHandShake(Channel ch, FullHttpRequest req, FullHttpResponse res) {
            // Prefix match, so "/deny/x" and "/denyall" are refused too.
            return !req.uri().startsWith("/deny");
        }

        @Override
        public void onPing(Channel ch) {
            pings.incrementAndGet();
        }

        @Override
        public void onClose(Channel channel, ChannelClose type) {
            closes.put(channel, type);
        }

        public ChannelClose closeOf(Channel ch) throws InterruptedException {
            // Polls up to 100 times at 100 ms, about 10 seconds, then returns null if no close was
            // recorded for the channel.
            for (int i = 0; i < 100 && !closes.containsKey(ch); i++) {
                Thread.sleep(100);
            }
            return closes.get(ch);
        }
    }

    public static Receiver start(String... args) throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the server
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // copyOf pads the array with one null slot, which the port argument fills as the last
        // argument.
        String[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = "--alum.aim.port=" + port;
        context = SpringApplication.run(AimApplication.class, all);
        // createBean builds and autowires the Receiver through the context's bean factory.
        Receiver receiver = context.getAutowireCapableBeanFactory().createBean(Receiver.class);
        // The server runs on its own daemon thread, so it does not keep the JVM alive after the
        // tests end.
        Thread server = new Thread(() -> new AIM.Builder().setAimRequest(receiver).run(context));
        server.setDaemon(true);
        server.start();
        // A successful probe connection means the server is listening; up to 100 tries at 100 ms
        // apart before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return receiver;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server did not start");
    }

    public static Message message(String key) {
        Message message = new Message();
        message.setKey(key);
        return message;
    }

    public static Reply reply(String key) {
        Reply reply = new Reply();
        reply.setKey(key);
        return reply;
    }

    public static <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * A plain socket client that opens with its DataAgreement code.
     */
    public static class Client implements Closeable {
        public final Socket socket;
        public final DataInputStream in;
        public final DataOutputStream out;

        public Client(int code) throws IOException {
            this(new Socket("127.0.0.1", port), code);
        }

        public Client(Socket socket, int code) throws IOException {
            this.socket = socket;
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // write(int) sends only the low 8 bits of code, so 257 goes out as 1.
            out.write(code);
            out.flush();
        }

        public Client send(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return this;
        }

        public String line() throws IOException {
            java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
            // Reads byte by byte up to '\n', which is dropped; decoding the whole line at once
            // keeps multi-byte UTF-8 characters intact. A -1 means the stream ended before a
            // newline.
            for (int b = in.read(); b != '\n'; b = in.read()) {
                if (b < 0) {
                    throw new IOException("closed");
                }
                line.write(b);
            }
            return line.toString(StandardCharsets.UTF_8);
        }

        public String key() throws IOException {
            // The line must be JSON that maps onto Reply.
            return JSONUtils.fromJson(line(), Reply.class).getKey();
        }

        public byte[] frame() throws IOException {
            // The frame starts with a 4-byte big-endian length, so 00 00 00 05 is followed by 5
            // body bytes.
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            return body;
        }

        public boolean closedByServer() throws IOException {
            try {
                // True on end of stream. If data arrives instead, one byte is consumed and false
                // is returned.
                return in.read() < 0;
            } catch (IOException e) {
                // A timeout after the 5 s read limit means the connection is still open. Any other
                // IOException, such as a reset, counts as closed.
                return !(e instanceof java.net.SocketTimeoutException);
            }
        }

        /**
         * The server's channel of this client, once its handshake bound it.
         */
        public Channel channel() throws InterruptedException {
            for (int i = 0; i < 50; i++) {
                for (Channel ch : bean(Sessions.class)) {
                    // The server channel's remote port equals this client's local port, which
                    // identifies the channel. Polls 50 times at 100 ms apart.
                    if (((InetSocketAddress) ch.remoteAddress()).getPort() == socket.getLocalPort()) {
                        return ch;
                    }
                }
                Thread.sleep(100);
            }
            throw new IllegalStateException("channel not bound");
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * A WebSocket client that queues the text (String), binary (byte[]) and pong (ByteBuffer)
     * frames it receives.
     */
    public static class WebClient implements WebSocket.Listener {
        public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        public final WebSocket socket;

        public WebClient(String scheme, String path) throws Exception {
            // scheme is "ws" or "wss". The handshake must complete within 5 seconds, or get
            // throws.
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(scheme + "://127.0.0.1:" + port + path), this).get(5, TimeUnit.SECONDS);
        }

        public Object next() throws InterruptedException {
            // Returns null if nothing arrives within 5 seconds.
            return received.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Each fragment is queued separately because last is ignored, so a message sent in
            // parts shows up as several strings. request(1) asks for the next frame; without it no
            // more frames are delivered.
            received.add(data.toString());
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // The bytes are copied out before returning, since returning null lets the client
            // reuse data.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            received.add(bytes);
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            // The pong payload is queued as the ByteBuffer itself.
            received.add(message);
            webSocket.request(1);
            return null;
        }
    }
}
