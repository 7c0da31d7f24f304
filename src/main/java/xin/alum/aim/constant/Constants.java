package xin.alum.aim.constant;

/**
 * 集群内部通道常量
 * 
 **/
public interface Constants {
    /**
     * 通信内部消息通道模式，cluster模式特有
     */
    String PUSH_MESSAGE_INNER_QUEUE = "xin.alum.aim.push";

    /**
     * 节点Session绑定内部通道模式，cluster模式特有
     */
    String BIND_MESSAGE_INNER_QUEUE = "xin.alum.aim.bind";

    /**
     * 发送/转发消息结果返回内部通道模式，cluster模式特有
     */
    String REPLY_MESSAGE_INNER_QUEUE = "xin.alum.aim.reply";
    
    /**
     * 苹果APNS推送通道
     */
    String APNS_DEVICE_TOKEN = "APNS_OPEN_%s";
}
