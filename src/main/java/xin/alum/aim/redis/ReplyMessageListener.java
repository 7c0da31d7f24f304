/*
 * Delivers reply payloads published on the reply channel, either to an installed cluster message
 * hook or, once decoded, to every local session or to one recipient group.
 */
package xin.alum.aim.redis;

import com.fasterxml.jackson.core.type.TypeReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

import xin.alum.aim.AIM;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Pusher;
import xin.alum.aim.model.Reply;
import xin.alum.aim.util.JSONUtils;

/**
 * reply信息监听处理器
 */
class ReplyMessageListener implements MessageListener {

    @Autowired
    SessionGroups groups;

    @Autowired
    Sessions sessions;

    @Override
    public void onMessage(Message message, byte[] pattern) {
        // The hook gets the raw JSON bytes, and nothing is delivered locally.
        if (AIM.clusterMessage != null) {
            AIM.clusterMessage.onMessage(message.getBody());
        } else {
            Pusher<Reply> pusher = JSONUtils.fromJson(message.getBody(), new TypeReference<>() {
            });
            // A null, empty or ALL_SESSIONS recipient means broadcast: for example, recipient ""
            // goes to sessions.sends, while a group name goes only to that group.
            if (pusher.getRecipient() == null || pusher.getRecipient().isEmpty() || Sessions.ALL_SESSIONS.equals(pusher.getRecipient())) {
                sessions.sends(pusher.getData());
            } else {
                groups.get(pusher.getRecipient()).sends(pusher.getData());
            }
        }
    }
}
