/*
 * Turns a Transportable into one outbound ByteBuf framed by the channel's data agreement. Json and
 * Text get JSON text ended by a delimiter. Binary and ProtoBuf get a 4-byte length before the
 * body, and Tlv adds a type int before that length.
 */
package xin.alum.aim.coder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.List;

import xin.alum.aim.config.DataAgreement;
import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.constant.ChannelAttr;
import xin.alum.aim.model.Transportable;
import xin.alum.aim.util.JSONUtils;

/**
 * Socket编码器（文本、二进制及TLV）
 */
public class SocksEncoder extends BaseEncoder<Transportable> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Transportable in, List<Object> list) throws Exception {
        // Messages are dropped while the channel is not writable or before an agreement is set; an
        // empty buffer stands in, since the encoder must produce a message.
        if (!ctx.channel().isWritable()) {
            list.add(Unpooled.EMPTY_BUFFER);
            return;
        }
        DataAgreement agreement = ctx.channel().attr(ChannelAttr.AGREEMENT).get();
        if (agreement == null) {
            list.add(Unpooled.EMPTY_BUFFER);
            return;
        }
        ByteBufAllocator binAlloc = ctx.channel().config().getAllocator();
        ByteBuf binOut;
        boolean isTlv = false;
        switch (agreement) {
            case Json:
            case Text:
                byte[] binary = (JSONUtils.toJSONString(in) + AIMConstant.TEXT_FRAME_Delimiters).getBytes(StandardCharsets.UTF_8);
                binOut = binAlloc.buffer(binary.length);
                binOut.writeBytes(binary);
                break;
            // Tlv falls through into the binary cases with isTlv set, so all three share the
            // length-and-body writing below.
            case Tlv:
                isTlv = true;
            case Binary:
            case ProtoBuf:
                binary = in.getBody();
                if (isTlv) {
                    binOut = binAlloc.buffer(binary.length + AIMConstant.DATA_HEADER_LENGTH);
                    binOut.writeInt(in.getType());
                } else {
                    binOut = binAlloc.buffer(binary.length + 4);
                }
                // writeInt is big-endian; for example a 10-byte body under Binary gives a 14-byte
                // buffer, 00 00 00 0A followed by the body, and under Tlv the same bytes come
                // after the 4-byte type.
                binOut.writeInt(binary.length);
                binOut.writeBytes(binary);
                break;
            default:
                throw new InvalidParameterException("未知编码协议");
        }
        list.add(binOut);
    }
}
