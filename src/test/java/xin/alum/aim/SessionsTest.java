/*
 * Exercises user binding, kicks, direct and broadcast sends, groups and channel attributes on a
 * shared test server whose clients connect as real sockets. Each test opens its own clients and
 * reads their messages in arrival order, so the assertions also pin the order in which each client
 * receives pushes. Close reasons come from the receiver the server was started with.
 */
package xin.alum.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xin.alum.aim.TestServer.message;

import io.netty.channel.Channel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xin.alum.aim.TestServer.Client;
import xin.alum.aim.constant.ChannelClose;
import xin.alum.aim.constant.ChannelPlatform;
import xin.alum.aim.groups.Session;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;

/**
 * The jobs Sessions, SessionGroups and BaseServerHandler offer an application, on channels that
 * came in through the server.
 */
class SessionsTest {
    static TestServer.Receiver receiver;
    static Sessions sessions;
    static SessionGroups groups;

    @BeforeAll
    static void start() throws Exception {
        receiver = TestServer.start();
        sessions = TestServer.bean(Sessions.class);
        groups = TestServer.bean(SessionGroups.class);
    }

    @Test
    void duplicateLoginKicksTheOldChannel() throws Exception {
        try (Client old = new Client(1); Client now = new Client(1)) {
            sessions.bindUser(old.channel(), "dup", ChannelPlatform.NON, "d1");
            // Binding the same uid on a second channel makes the first channel receive key 99 and
            // close, while the new channel joins the user's group.
            sessions.bindUser(now.channel(), "dup", ChannelPlatform.NON, "d2");
            assertEquals("99", old.key());
            assertTrue(old.closedByServer());
            // The user's group name is PREFIX_BIND_USER_GROUP followed by the uid.
            assertTrue(groups.get(Sessions.PREFIX_BIND_USER_GROUP + "dup").contains(now.channel()));
        }
    }

    @Test
    void kickFromElsewhereSparesTheNamedChannel() throws Exception {
        try (Client a = new Client(1); Client b = new Client(1)) {
            Channel ch = a.channel();
            sessions.bindUser(ch, "kicked", ChannelPlatform.NON, "");
            // A kick naming a's own channel does nothing; a kick naming another channel with the
            // same uid closes a.
            sessions.kick(new Session("kicked", ch.id(), ChannelPlatform.NON, "127.0.0.1", ""));
            sessions.kick(new Session("kicked", b.channel().id(), ChannelPlatform.NON, "127.0.0.1", ""));
            assertEquals("99", a.key());
            assertTrue(a.closedByServer());
        }
    }

    @Test
    void sendReachesOnlyTheUsersChannel() throws Exception {
        try (Client a = new Client(1); Client b = new Client(1)) {
            sessions.bindUser(a.channel(), "ua", ChannelPlatform.NON, "");
            sessions.bindUser(a.channel(), "ua", ChannelPlatform.NON, "");
            sessions.bindUser(b.channel(), "ub", ChannelPlatform.NON, "");
            sessions.send("ua", message("to-a"));
            // An empty or a null uid reaches no one, so each client's next key is its own message.
            sessions.send("", message("to-nobody"));
            sessions.send(null, message("to-nobody"));
            sessions.send("ub", message("to-b"));
            assertEquals("to-a", a.key());
            assertEquals("to-b", b.key());
        }
    }

    @Test
    void sendsReachAllOrAllButOne() throws Exception {
        try (Client a = new Client(1); Client b = new Client(1)) {
            Channel ch = a.channel();
            b.channel();
            sessions.sends(message("all"));
            // The channel passed first is left out of this broadcast.
            sessions.sends(ch, message("not-a"));
            sessions.sends(message("all-again"));
            // Client a receives all and then all-again, and b receives all and then not-a, in send
            // order.
            assertEquals("all", a.key());
            assertEquals("all-again", a.key());
            assertEquals("all", b.key());
            assertEquals("not-a", b.key());
        }
    }

    @Test
    void groupsBindSendExitAndUnbind() throws Exception {
        try (Client a = new Client(1); Client b = new Client(1); Client c = new Client(1)) {
            c.channel();
            sessions.bindUser(a.channel(), "member", ChannelPlatform.NON, "");
            groups.bind(a.channel(), "g");
            groups.bind(b.channel(), "g");
            groups.sends("g", message("g1"));
            // exit takes a uid and removes that user's bound channel from g, so a misses g2.
            groups.exit("member", "g");
            groups.sends("g", message("g2"));
            sessions.sends(message("end"));
            assertEquals("g1", a.key());
            assertEquals("end", a.key());
            assertEquals("g1", b.key());
            assertEquals("g2", b.key());
            // Client c joined no group and sees only the broadcast.
            assertEquals("end", c.key());
            groups.unbind(b.channel(), "g");
            // Unbinding the last member removes the group itself.
            assertFalse(groups.containsKey("g"));
        }
    }

    @Test
    void channelsBoundAtOnceShareTheNewGroup() throws Exception {
        try (Client a = new Client(1); Client b = new Client(1)) {
            AtomicInteger ready = new AtomicInteger();
            // Each thread counts itself in and spins until ready reaches 2*(i+1), for example 2 in
            // round 0 and 4 in round 1, so both threads bind the same new group at once.
            Function<Channel, Runnable> binds = ch -> () -> {
                for (int i = 0; i < 100; i++) {
                    ready.incrementAndGet();
                    while (ready.get() < 2 * (i + 1)) {
                        Thread.onSpinWait();
                    }
                    groups.bind(ch, "race" + i);
                }
            };
            CompletableFuture.allOf(CompletableFuture.runAsync(binds.apply(a.channel())),
                    CompletableFuture.runAsync(binds.apply(b.channel()))).get(30, TimeUnit.SECONDS);
            for (int i = 0; i < 100; i++) {
                // Every group must hold both channels, so creating a group concurrently loses
                // neither bind.
                assertEquals(2, groups.get("race" + i).size());
            }
        }
    }

    @Test
    void channelAttributes() throws Exception {
        try (Client a = new Client(1)) {
            Channel ch = a.channel();
            assertEquals("127.0.0.1", sessions.getClientIP(ch));
            // An unbound channel's uid is its full channel id text.
            assertEquals(ch.id().toString(), sessions.getUId(ch));
            // Attributes are looked up by name, and an absent one is null.
            assertNull(sessions.getAttr(ch, "kind"));
            sessions.setAttr(ch, "kind", String.class);
            assertEquals(String.class, sessions.getAttr(ch, "kind"));
        }
    }

    @Test
    void closeReasons() throws Exception {
        Channel closed;
        try (Client a = new Client(1)) {
            closed = a.channel();
        }
        assertEquals(ChannelClose.CLOSE, receiver.closeOf(closed));
        Channel failed;
        try (Client text = new Client(0)) {
            failed = text.channel();
            // A 9000-character line with no line end makes the server fail the channel, which is
            // recorded as EXCEPTION.
            text.send("x".repeat(9000));
            Thread.sleep(300);
        }
        assertEquals(ChannelClose.EXCEPTION, receiver.closeOf(failed));
    }
}
