/*
 * Decodes inbound bytes as UTF-8 strings and marks the channel's agreement as Text unless it is
 * already Json. If decoding throws, it marks the channel Binary and passes the undecoded buffer on
 * instead.
 */
package xin.alum.aim.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import xin.alum.aim.config.DataAgreement;
import xin.alum.aim.constant.ChannelAttr;

/**
 * 文本解析器（也可用于JSON字符串解析）
 */
public class TEXTDecoder extends StringDecoder {
    public TEXTDecoder() {
        super(CharsetUtil.UTF_8);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        try {
            super.decode(ctx, in, list);
            // 非JSON协议一律判定为文本
            DataAgreement dataAgreement = ctx.channel().attr(ChannelAttr.AGREEMENT).get();
            if (dataAgreement != DataAgreement.Json) {
                ctx.channel().attr(ChannelAttr.AGREEMENT).set(DataAgreement.Text);
            }
        } catch (Exception e) {
            System.err.println("自定义Binary解码器");
            // The encoders read this attribute, so replies on this channel switch to the binary
            // framing.
            ctx.channel().attr(ChannelAttr.AGREEMENT).set(DataAgreement.Binary);
            list.add(in);
        }
    }
}
