package xin.alum.aim.constant;

/**
 * 用户客户端在线平台
 */
public enum ChannelPlatform {
    /** 未指定平台 **/
    NON
}
