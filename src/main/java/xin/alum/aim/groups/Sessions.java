package xin.alum.aim.groups;

import io.netty.channel.Channel;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.group.ChannelMatcher;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import xin.alum.aim.AIM;
import xin.alum.aim.constant.ChannelAttr;
import xin.alum.aim.constant.ChannelPlatform;
import xin.alum.aim.model.Reply;
import xin.alum.aim.model.Transportable;

/**
 * 多会话
 * 
 **/
@Component
public class Sessions extends DefaultChannelGroup {
    /**
     * 用户绑定群组前缀字符串
     */
    public static final String PREFIX_BIND_USER_GROUP = "AIM_USER_";
    /**
     * 所有Channel共享ALL_SESSIONS一个Session实例
     */
    public static final String ALL_SESSIONS = "AIM-ALL-SESSIONS";
    /**
     * 群组集合
     */
    @Autowired
    private SessionGroups groups;

    /**
     * Groups use GlobalEventExecutor to complete their futures.
     */
    private static final InternalLogger logger = InternalLoggerFactory.getInstance(Sessions.class);

    public Sessions() {
        super(ALL_SESSIONS, GlobalEventExecutor.INSTANCE);
    }

    public Sessions(String key) {
        super(key, GlobalEventExecutor.INSTANCE);
    }

    /**
     * 绑定群组
     * 
     * @param ch
     * @param uid
     * @return
     */
    private Boolean bind(Channel ch, String uid) {
        // The old size is kept only for the log line.
        int old = super.size();
        if (!super.contains(ch)) {
            super.add(ch);
        }
        // True when the channel ends up in its user's bind group.
        boolean bResult = groups.bind(ch, PREFIX_BIND_USER_GROUP.concat(uid)).contains(ch);
        logger.info("{}新连接接入,原：{},现：{}", ch, old, super.size());
        return bResult;
    }

    /**
     * 覆盖T/下线通知
     * 
     * @param oldSession
     */
    public void kick(Session oldSession) {
        // The matcher skips the channel with the new session's id and keeps only channels on the
        // same platform; only the first match goes offline.
        Sessions sessions = groups.get(Sessions.PREFIX_BIND_USER_GROUP.concat(oldSession.getUid()));
        if (sessions != null) {
            ChannelMatcher m = channel -> !channel.id().asShortText().equalsIgnoreCase(oldSession.getCid())
                    && channel.attr(ChannelAttr.PLATFORM).get().equals(oldSession.getPlatform().name());
            Iterator<Channel> users = sessions.iterator();
            while (users.hasNext()) {
                Channel ch = users.next();
                if (m.matches(ch)) {
                    offline(ch, oldSession);
                    break;
                }
            }
        }
    }

    /**
     * 若当前Channel已经绑定一个UID,使得旧链接通知&下线
     * 
     * @param oldChannel
     * @param oldSession
     */
    private void offline(Channel oldChannel, Session oldSession) {
        // The kick reply is written only to a writable channel, and close is called without
        // waiting for that write.
        Reply reply = AIM.request.onKick(oldChannel, oldSession);
        if (oldChannel.isWritable()) {
            logger.warn("{}通知用户ID【{}】旧连接下线", oldChannel, oldSession.getUid());
            // 覆盖T,通知旧用户触发其终端业务检查登录状态
            oldChannel.writeAndFlush(reply);
        }
        oldChannel.close();
    }

    /**
     * 获取远程地址
     * 
     * @return
     */
    public String getClientIP(Channel ch) {
        // Expects an InetSocketAddress remote address and returns its textual host address.
        final InetSocketAddress ip = (InetSocketAddress) ch.remoteAddress();
        return ip.getAddress().getHostAddress();
    }

    /**
     * 当前channel绑定uid
     * 
     * @param ch
     */
    public String getUId(Channel ch) {
        return ch.attr(ChannelAttr.UID).get();
    }

    /**
     * 获取channel属性
     * 
     * @param ch
     * @param key
     * @return
     */
    public Object getAttr(Channel ch, String key) {
        // AttributeKey.valueOf returns the same key for the same name, so setAttr and getAttr with
        // one string share a value.
        return ch.attr(AttributeKey.<Object>valueOf(key)).get();
    }

    /**
     * 设置channel属性
     * 
     * @param ch
     * @param key
     * @param val
     */
    public <T> void setAttr(Channel ch, String key, T val) {
        ch.attr(AttributeKey.<T>valueOf(key)).set(val);
    }

    /**
     * 绑定uid
     * 
     * @param ch
     * @param uid
     */
    public void bindUid(Channel ch, String uid) {
        // Binds with platform NON and an empty device id.
        bindUser(ch, uid, ChannelPlatform.NON, "");
    }

    /**
     * 标记指定通道身份
     * 
     * @param ch userToken登录AIM后的凭证，根据此作为用户指定Channel或者向指定用户发送消息
     * @param uid 用户唯一号
     * @param deviceId 用户设备ID
     */
    public void bindUser(Channel ch, String uid, String deviceId) {
        bindUser(ch, uid, ChannelPlatform.NON, deviceId);
    }

    /**
     * 标记指定通道身份
     * 
     * @param ch userToken登录AIM后的凭证，根据此作为用户指定Channel或者向指定用户发送消息
     * @param uid 用户唯一号
     * @param platform 用户使用平台类型
     * @param deviceId 用户设备ID
     * @return {@link Boolean} 是否绑定成功
     */
    public Boolean bindUser(Channel ch, String uid, ChannelPlatform platform, String deviceId) {
        // Another channel in this group with the same uid and platform goes offline locally. If
        // there is none and a cluster factory is set, other nodes are asked to kick it. The Session
        // carries the new channel's id.
        Optional<Channel> s = super.stream()
                .filter(channel -> channel != ch && channel.attr(ChannelAttr.UID).get().equals(uid)
                        && channel.attr(ChannelAttr.PLATFORM).get().equals(platform.name()))
                .findFirst();
        if (s.isPresent()) {
            offline(s.get(), new Session(uid, ch.id(), platform, getClientIP(ch), deviceId));
        } else if (AIM.clusterFactory != null) {
            AIM.clusterFactory.kick(new Session(uid, ch.id(), platform, getClientIP(ch), deviceId));
        }
        // The attributes are set before bind so later lookups by uid and platform find this
        // channel.
        ch.attr(ChannelAttr.UID).set(uid);
        ch.attr(ChannelAttr.PLATFORM).set(platform.name());
        ch.attr(ChannelAttr.DEVICE_ID).set(deviceId);
        ch.attr(ChannelAttr.UIP).set(getClientIP(ch));
        return bind(ch, uid);
    }

    /**
     * 全局群发
     * 
     * @param msg
     */
    public void sends(Transportable msg) {
        // Skips channels that are closed or not writable.
        sends(channel -> channel.isWritable() && channel.isOpen(), msg);
    }

    /**
     * 向指定用户发送消息
     * 
     * @param cid 用户bindUser时标记的唯一键值
     * @param msg
     */
    public void send(String cid, Transportable msg) {
        // A null or empty cid is logged and nothing is sent.
        if (cid != null && !cid.isEmpty()) {
            if (AIM.clusterFactory != null) {
                AIM.clusterFactory.push(PREFIX_BIND_USER_GROUP.concat(cid), msg);
            } else {
                groups.get(PREFIX_BIND_USER_GROUP.concat(cid)).sends(msg);
            }
        } else {
            logger.error("Channel未绑定uid={}，无法发送!", cid);
        }
    }

    /**
     * 群发，排除指定通道
     * 
     * @param ch
     * @param msg
     */
    public ChannelGroupFuture sends(Channel ch, Transportable msg) {
        // Sends to every member except ch.
        return sends(channel -> channel.id() != ch.id(), msg);
    }

    /**
     * 按匹配条件群发
     * 
     * @param matcher
     * @param msg
     */
    public ChannelGroupFuture sends(ChannelMatcher matcher, Transportable msg) {
        // With voidPromise true the writes use void promises, so the returned future does not
        // report each write.
        return super.writeAndFlush(msg, matcher, true);
    }
}
