package xin.alum.aim.groups;

import xin.alum.aim.model.Transportable;

/**
 * AIM集群时,信令通道处理
 * 
 **/
public interface ClusterFactory {
    /**
     * 内部通讯默认缓冲池大小
     */
    int QUEUE_CAPACITY = 1024;

    /**
     * 剔除某个会话.
     *
     * @param oldSession the old session
     */
    void kick(Session oldSession);

    /**
     * 发送消息.
     *
     * @param recipient the recipient group key
     * @param data the message
     */
    void push(String recipient, Transportable data);
}
