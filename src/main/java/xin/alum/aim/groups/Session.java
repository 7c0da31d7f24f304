/*
 * Carries a bound user's uid, channel, platform, client address and device id as a plain bean, so
 * it can be built empty and filled in by a JSON reader.
 */
package xin.alum.aim.groups;

import io.netty.channel.ChannelId;

import lombok.Data;
import lombok.NoArgsConstructor;

import xin.alum.aim.constant.ChannelPlatform;

/**
 * 已绑定用户的会话信息，集群间以JSON传递
 */
@Data
@NoArgsConstructor
public class Session {
    private String uid;
    /**
     * 通道短ID
     */
    private String cid;
    private ChannelPlatform platform;
    private String clientIp;
    private String deviceId;

    public Session(String uid, ChannelId cid, ChannelPlatform platform, String clientIp, String deviceId) {
        this.uid = uid;
        // Keeps only the channel id's short text, so the session holds a string rather than the
        // ChannelId.
        this.cid = cid.asShortText();
        this.platform = platform;
        this.clientIp = clientIp;
        this.deviceId = deviceId;
    }
}
