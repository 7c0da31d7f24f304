package xin.alum.aim.redis;

import com.fasterxml.jackson.core.type.TypeReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

import xin.alum.aim.AIM;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.model.Pusher;
import xin.alum.aim.util.JSONUtils;

/**
 * push信息监听处理器
 */
class PushMessageListener implements MessageListener {

    @Autowired
    private SessionGroups groups;

    /**
     * 收到push发布后，发送给接收方所在分组
     */
    @Override
    public void onMessage(Message message, byte[] pattern) {
        // The body is a Pusher carrying a Message. When a cluster message handler is set it
        // receives the raw body; otherwise it is delivered only to the recipient's group on this
        // node, with no broadcast case.
        if (AIM.clusterMessage != null) {
            AIM.clusterMessage.onMessage(message.getBody());
            return;
        }
        Pusher<xin.alum.aim.model.Message> pusher = JSONUtils.fromJson(message.getBody(), new TypeReference<>() {
        });
        groups.get(pusher.getRecipient()).sends(pusher.getData());
    }
}
