/*
 * Callback contract for handling cluster messages carried as a Pusher.
 */
package xin.alum.aim.cluster;

import xin.alum.aim.model.Pusher;

/**
 * 集群消息处理
 *
 */

public interface ClusterMessage {

    /**
     * Implementers receive each message's Pusher payload here.
     */
    void onMessage(Pusher pusher);
}
