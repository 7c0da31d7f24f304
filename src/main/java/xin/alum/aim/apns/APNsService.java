package xin.alum.aim.apns;

import xin.alum.aim.model.Message;

/**
 * Implementations deliver a Message to the device identified by the APN token.
 */
public interface APNsService {
    /**
     * 提供APN对端消息推送实现方法
     *
     * @param data  推送的消息结构
     * @param token APN推送用token
     */
    void push(Message data, String token);
}
