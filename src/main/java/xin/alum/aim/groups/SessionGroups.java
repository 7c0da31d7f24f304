package xin.alum.aim.groups;

import io.netty.channel.Channel;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import xin.alum.aim.AIM;
import xin.alum.aim.model.Transportable;

/**
 * 多会话群组
 */
@Component
public class SessionGroups extends ConcurrentHashMap<String, Sessions> {

    /**
     * 绑定某个群组.
     *
     * @param ch
     *            the ch
     * @param key
     *            the key
     * @return nSessions
     */
    public Sessions bind(Channel ch, String key) {
        // computeIfAbsent stores one group for the key even when channels bind at once.
        Sessions nSessions = super.computeIfAbsent(key, Sessions::new);
        nSessions.add(ch);
        return nSessions;
    }

    /**
     * 解绑一个群组.
     *
     * @param ch
     *            the ch
     * @param key
     *            the key
     */
    public void unbind(Channel ch, String key) {
        // For an unknown key this is a fresh, unstored group, so remove has no effect on the map.
        Sessions userSession = this.get(key);
        userSession.remove(ch);
        // An empty group is dropped from the map and closed.
        if (userSession.size() == 0) {
            super.remove(key);
            // 释放所有Channel
            userSession.close();
        }
    }

    /**
     * 退出群聊
     * 
     * @param cid
     * @param groupKey
     * @return
     */
    public Sessions exit(String cid, String groupKey) {
        // Removes every channel of the user's bind group from the target group; the group returned
        // may be a fresh, unstored one.
        Sessions users = this.get(Sessions.PREFIX_BIND_USER_GROUP.concat(cid));
        Sessions group = this.get(groupKey);
        users.forEach(channel -> {
            group.remove(channel);
        });
        return group;
    }

    /**
     * 绑定分组
     * 
     * @param key the key
     * @return the or default
     */
    public Sessions get(String key) {
        // Builds a new Sessions on every call, even when the key exists, and never stores the
        // default.
        return super.getOrDefault(key, new Sessions(key));
    }

    /**
     * 根据群组发送一个消息.
     *
     * @param key
     *            the key
     * @param msg
     *            the message
     */
    public void sends(String key, Transportable msg) {
        // With a cluster factory, delivery goes through push and the local group is not written
        // here.
        if (AIM.clusterFactory != null) {
            AIM.clusterFactory.push(key, msg);
        } else {
            get(key).sends(msg);
        }
    }
}
