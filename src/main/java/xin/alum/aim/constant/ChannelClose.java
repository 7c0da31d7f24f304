/*
 * Reasons a channel can be closed: heartbeat, exception or manual close. Each constant stores a
 * name and an integer code from 0 to 2.
 */
package xin.alum.aim.constant;

/**
 * 通道关闭原因
 * 
 * {@link Enum}
 */
public enum ChannelClose {
    /** HEARTBEAT - 心跳导致 **/
    HEARTBEAT("HEARTBEAT", 0),
    /** 异常情况导致 **/
    EXCEPTION("EXCEPTION", 1),
    /** 手动关闭 **/
    CLOSE("CLOSE", 2),
    ;

    private String name;
    private int value;

    private ChannelClose(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
