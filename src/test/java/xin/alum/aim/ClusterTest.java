/*
 * Shared cluster tests, run once per broker mode by subclasses that call start with the mode name.
 * start boots the test server with that cluster mode and caches its Sessions and SessionGroups
 * beans in static fields that every test uses. The tests push to users, to groups, to all sessions
 * and to no recipient, install a raw cluster handler, and kick by session, checking what clients
 * on this node receive.
 */
package xin.alum.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xin.alum.aim.TestServer.message;
import static xin.alum.aim.TestServer.reply;

import com.fasterxml.jackson.core.type.TypeReference;

import io.netty.channel.Channel;
import io.netty.channel.DefaultChannelId;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import xin.alum.aim.TestServer.Client;
import xin.alum.aim.constant.ChannelPlatform;
import xin.alum.aim.groups.Session;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Pusher;
import xin.alum.aim.model.Reply;
import xin.alum.aim.util.JSONUtils;

/**
 * Kicks, pushes and replies that leave through the mode's pusher and come back through the broker.
 */
abstract class ClusterTest {
    static Sessions sessions;
    static SessionGroups groups;

    /**
     * Kept so that a second node can be started with the same mode.
     */
    static String mode;

    static void start(String mode) throws Exception {
        ClusterTest.mode = mode;
        TestServer.start("--alum.aim.cluster.mode=" + mode);
        sessions = TestServer.bean(Sessions.class);
        groups = TestServer.bean(SessionGroups.class);
    }

    @Test
    void pushReachesTheUserAndTheGroup() throws Exception {
        try (Client a = new Client(1); Client b = new Client(1)) {
            sessions.bindUser(a.channel(), "pushed", ChannelPlatform.NON, "");
            groups.bind(b.channel(), "room");
            sessions.send("pushed", message("to-user"));
            assertEquals("to-user", a.key());
            groups.sends("room", message("to-room"));
            assertEquals("to-room", b.key());
        }
    }

    @Test
    void anotherNodeLeavesThisNodeEveryPush() throws Exception {
        // A second application context joins the same broker, so either node could consume the
        // pushes.
        try (ConfigurableApplicationContext other = SpringApplication.run(AimApplication.class,
                "--alum.aim.cluster.mode=" + mode); Client a = new Client(1)) {
            sessions.bindUser(a.channel(), "beside", ChannelPlatform.NON, "");
            for (int i = 0; i < 20; i++) {
                sessions.send("beside", message("m" + i));
            }
            Set<String> keys = new HashSet<>();
            for (int i = 0; i < 20; i++) {
                keys.add(a.key());
            }
            // All 20 distinct keys arriving here means the second node took no push away from this
            // one.
            assertEquals(20, keys.size());
        }
    }

    @Test
    void replyToNobodyOrAllSessionsReachesEverySession() throws Exception {
        try (Client a = new Client(1); Client b = new Client(1)) {
            a.channel();
            b.channel();
            AIM.clusterFactory.push(Sessions.ALL_SESSIONS, reply("all"));
            AIM.clusterFactory.push(null, reply("nobody"));
            // The broker's consumers may deliver the two in either order.
            assertEquals(Set.of("all", "nobody"), Set.of(a.key(), a.key()));
            assertEquals(Set.of("all", "nobody"), Set.of(b.key(), b.key()));
        }
    }

    @Test
    void clusterMessageHandlerTakesTheRawBody() throws Exception {
        BlockingQueue<byte[]> raw = new LinkedBlockingQueue<>();
        // Setting a cluster message handler makes each body that arrives from the broker land in
        // this queue as raw bytes.
        new AIM.Builder().setClusterMessage(raw::add);
        sessions.send("anyone", message("pushed"));
        sessions.send("anyone", reply("replied"));
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            // Both a Message and a Reply parse as Pusher<Reply>, because only the key is read and
            // unknown fields are ignored.
            keys.add(JSONUtils.fromJson(raw.poll(5, TimeUnit.SECONDS), new TypeReference<Pusher<Reply>>() {
            }).getData().getKey());
        }
        // Cleared before the assertion, so a failed check does not leave the handler installed for
        // later tests.
        AIM.clusterMessage = null;
        assertEquals(Set.of("pushed", "replied"), keys);
    }

    @Test
    void kickClosesTheUsersOtherChannel() throws Exception {
        try (Client a = new Client(1)) {
            Channel ch = a.channel();
            sessions.bindUser(ch, "kicked", ChannelPlatform.NON, "");
            // A kick naming the user's own channel id leaves that channel open, which is checked
            // after half a second.
            AIM.clusterFactory.kick(new Session("kicked", ch.id(), ChannelPlatform.NON, "127.0.0.1", ""));
            Thread.sleep(500);
            assertTrue(ch.isActive());
            // A kick naming a fresh channel id closes the user's channel here after sending it key
            // 99.
            AIM.clusterFactory.kick(new Session("kicked", DefaultChannelId.newInstance(),
                    ChannelPlatform.NON, "127.0.0.1", ""));
            assertEquals("99", a.key());
            assertTrue(a.closedByServer());
        }
    }
}
