package xin.alum.aim.constant;

import io.netty.util.AttributeKey;

import xin.alum.aim.config.DataAgreement;

/**
 * 通道属性字段
 * 
 **/
public interface ChannelAttr {
    /**
     * PING的次数
     */
    AttributeKey<Integer> PING_COUNT = AttributeKey.valueOf("aim_ping_count");
    
    /**
     * 用户ID
     */
    AttributeKey<String> UID = AttributeKey.valueOf("aim_user_id");
    
    /**
     * 用户IP
     */
    AttributeKey<String> UIP = AttributeKey.valueOf("aim_user_ip");

    /**
     * 用户客户端在线平台
     */
    AttributeKey<String> PLATFORM = AttributeKey.valueOf("aim_platform");

    /**
     * 用户设备ID
     */
    AttributeKey<String> DEVICE_ID = AttributeKey.valueOf("aim_device_id");
    
    /**
     * 记录Channel当前数据传输格式
     */
    AttributeKey<DataAgreement> AGREEMENT = AttributeKey.valueOf("aim_channel_agreement");
}
