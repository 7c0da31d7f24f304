/*
 * Checks heartbeat idling with a one-second idle time and one try: the ping count appears, a PING
 * resets it to zero, and the channel still closes later with the HEARTBEAT reason.
 */
package xin.alum.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;

import org.junit.jupiter.api.Test;

import xin.alum.aim.TestServer.Client;
import xin.alum.aim.constant.ChannelAttr;
import xin.alum.aim.constant.ChannelClose;

class HeartbeatTest {

    @Test
    void idleChannelClosesAfterTheTriesAndPingClearsTheCount() throws Exception {
        TestServer.Receiver receiver = TestServer.start("--alum.aim.idle.all-time=1", "--alum.aim.idle.tyr-count=1");
        try (Client c = new Client(1)) {
            Channel ch = c.channel();
            // Polls until the first idle event has set the ping count attribute.
            while (ch.attr(ChannelAttr.PING_COUNT).get() == null) {
                Thread.sleep(50);
            }
            assertEquals("PONG", c.send("{\"key\":\"PING\"}").key());
            assertEquals(0, ch.attr(ChannelAttr.PING_COUNT).get());
            assertTrue(c.closedByServer());
            assertEquals(ChannelClose.HEARTBEAT, receiver.closeOf(ch));
        }
    }
}
