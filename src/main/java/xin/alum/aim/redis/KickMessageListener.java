/*
 * Receives kick notifications from the Redis channel it is subscribed to and passes the decoded
 * Session to Sessions, which kicks it on this node.
 */
package xin.alum.aim.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

import xin.alum.aim.groups.Session;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.util.JSONUtils;

/**
 * kick信息监听处理器
 */
class KickMessageListener implements MessageListener {

    @Autowired
    Sessions sessions;

    /**
     * 收到kick发布后，踢下对应会话
     *
     * @param message 中心发布内容
     */
    @Override
    public void onMessage(Message message, byte[] pattern) {
        // Unlike the push and reply listeners, this one never consults the clusterMessage hook.
        sessions.kick(JSONUtils.fromJson(message.getBody(), Session.class));
    }
}
