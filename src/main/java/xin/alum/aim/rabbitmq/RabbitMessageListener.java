/*
 * Consumes the cluster queues on each node and applies each message to that node's local sessions,
 * choosing the action by the routing key the message arrived with. Kick messages remove a session
 * locally. Push and reply messages are either handed whole to AIM.clusterMessage when that hook is
 * set, or delivered to local sessions.
 */
package xin.alum.aim.rabbitmq;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.beans.factory.annotation.Autowired;

import xin.alum.aim.AIM;
import xin.alum.aim.constant.Constants;
import xin.alum.aim.groups.Session;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Pusher;
import xin.alum.aim.model.Reply;
import xin.alum.aim.util.JSONUtils;

public class RabbitMessageListener implements ChannelAwareMessageListener {

    @Autowired
    Sessions sessions;
    @Autowired
    SessionGroups groups;

    @Override
    public void onMessage(Message message, Channel channel) {
        switch (message.getMessageProperties().getReceivedRoutingKey()) {
            case Constants.BIND_MESSAGE_INNER_QUEUE ->
                    /// 集群踢出单个用户，将本地Sessions删除该已授权用户
                    sessions.kick(JSONUtils.fromJson(message.getBody(), Session.class));
            case Constants.PUSH_MESSAGE_INNER_QUEUE -> {
                /// 用户消息推送 xin.alum.aim.push
                Pusher<xin.alum.aim.model.Message> pusher = JSONUtils.fromJson(message.getBody(),
                        new TypeReference<Pusher<xin.alum.aim.model.Message>>() {
                });
                // When the hook is set it receives the raw JSON body, and no local delivery
                // happens here.
                if (AIM.clusterMessage != null) {
                    AIM.clusterMessage.onMessage(message.getBody());
                } else {
                    // Push messages always go to the recipient's group; unlike replies, there is
                    // no broadcast fallback.
                    groups.get(pusher.getRecipient()).sends(pusher.getData());
                }
            }
            case Constants.REPLY_MESSAGE_INNER_QUEUE -> {
                /// 集群模式下推送至指定接收者，未指定时推送至本地所有Sessions
                if (AIM.clusterMessage != null) {
                    AIM.clusterMessage.onMessage(message.getBody());
                } else {
                    Pusher<Reply> pusher = JSONUtils.fromJson(message.getBody(), new TypeReference<Pusher<Reply>>() {
                    });
                    // A null, empty or ALL_SESSIONS recipient means broadcast: for example,
                    // recipient "" sends to every local session instead of a group.
                    if (pusher.getRecipient() != null && !pusher.getRecipient().isEmpty() && !Sessions.ALL_SESSIONS.equals(pusher.getRecipient())) {
                        groups.get(pusher.getRecipient()).sends(pusher.getData());
                    } else {
                        sessions.sends(pusher.getData());
                    }
                }
            }
            // Routing keys other than the three bound ones are ignored.
            default -> {
            }
        }

    }

}
