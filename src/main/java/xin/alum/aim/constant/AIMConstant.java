package xin.alum.aim.constant;

/**
 * AIM通用常量类
 * 
 **/
public interface AIMConstant {

    /**
     * 项目名称
     */
    String PROJECT_NAME = "AIM";
    /**
     * 集群相关配置参数前缀
     */
    String CLUSTER_PROPERTIES_PREFIX = "alum.aim.cluster";
    /**
     * 集群冗余模式
     */
    String CLUSTER_PROPERTIES_MODE = "mode";
    /**
     * AIM通信,消息头固定长度
     */
    int DATA_HEADER_LENGTH = 8;
    /**
     * AIM通信,消息状态-服务器应答
     */
    int DATA_TYPE_PONG = 0;
    /**
     * AIM通信,消息状态-心跳PING
     */
    int DATA_TYPE_PING = 1;
    /**
     * AIM通信,消息状态-消息
     */
    int DATA_TYPE_MESSAGE = 2;
    /**
     * AIM通信,消息状态-消息发出
     */
    int DATA_TYPE_SENT = 3;
    /**
     * AIM通信,消息回复
     */
    int DATA_TYPE_REPLY = 4;

    /**
     * 基础心跳PING值
     */
    String KEY_PING = "PING";
    /**
     * 基础心跳PONG值
     */
    String KEY_PONG = "PONG";
    /**
     * 换行符
     */
    String TEXT_FRAME_Delimiters = "\n";
    /**
     * TEXT文本信息最大允许长度
     */
    int TEXT_FRAME_MAX_LENGTH = 8 * 1024;

    /**
     * 高低禁写水位线高位
     */
    int WRITE_BUFFER_HIGH_WATER_MARK = 1024 * 1024;

    /**
     * 高低禁写水位线底位
     */
    int WRITE_BUFFER_LOW_WATER_MARK = WRITE_BUFFER_HIGH_WATER_MARK / 32;
}
