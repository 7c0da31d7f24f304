package xin.alum.aim.groups;

/**
 * 集群消息对象
 * 
 **/
public interface ClusterMessage {

    /**
     * 处理.
     *
     * @param packet
     *            the packet
     */
    void onMessage(byte[] packet);
}
