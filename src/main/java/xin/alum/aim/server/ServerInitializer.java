/*
 * Appends the inbound decoders for the chosen data agreement to a channel's pipeline, then records
 * the agreement in the channel's AGREEMENT attribute for later handlers.
 */
package xin.alum.aim.server;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;

import xin.alum.aim.coder.JsonDecoder;
import xin.alum.aim.coder.LengthDecoder;
import xin.alum.aim.coder.ProtoDecoder;
import xin.alum.aim.coder.TEXTDecoder;
import xin.alum.aim.coder.TagDecoder;
import xin.alum.aim.config.DataAgreement;
import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.constant.ChannelAttr;

/**
 * 服务初始化类
 */
public final class ServerInitializer {
    /**
     * 初始化设置服务数据报文交换协议及编解码器
     *
     * @param pipeline  管道
     * @param agreement 数据报文交换协议
     */
    public static void InitAgreement(ChannelPipeline pipeline, DataAgreement agreement) {
        // Handlers are appended with addLast, so inbound data passes through them in the order
        // written here; a null agreement makes the switch throw NullPointerException.
        switch (agreement) {
            case Json -> pipeline.addLast(new JsonDecoder());
            case Text -> {
                // Lines longer than TEXT_FRAME_MAX_LENGTH bytes without a delimiter are rejected by the frame
                // decoder.
                pipeline.addLast(new DelimiterBasedFrameDecoder(AIMConstant.TEXT_FRAME_MAX_LENGTH, Delimiters.lineDelimiter()));
                pipeline.addLast(new TEXTDecoder());
            }
            // Binary and ProtoBuf share one chain: length framing first, then protobuf decoding of
            // each frame.
            case Binary, ProtoBuf -> {
                pipeline.addLast(new LengthDecoder());
                pipeline.addLast(new ProtoDecoder());
            }
            // Tlv differs only by a TagDecoder placed ahead of the length framing.
            case Tlv -> {
                pipeline.addLast(new TagDecoder());
                pipeline.addLast(new LengthDecoder());
                pipeline.addLast(new ProtoDecoder());
            }
            // An unmatched agreement adds no decoder, yet the attribute below is still set.
            default -> System.err.println("未知协议类型");
        }
        // 将协议类型记录到通道属性
        pipeline.channel().attr(ChannelAttr.AGREEMENT).set(agreement);
    }

    private ServerInitializer() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
