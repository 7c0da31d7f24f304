/*
 * Parses each inbound frame as a SentProto.Model and turns it into a Sent carrying the model's
 * key, timestamp and data map. When parsing fails, the decoder drops out of the pipeline and hands
 * the raw bytes onward, so later reads skip protobuf parsing.
 */
package xin.alum.aim.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.protobuf.ProtobufDecoder;

import java.util.ArrayList;
import java.util.List;

import xin.alum.aim.model.Sent;
import xin.alum.aim.model.proto.SentProto;

/**
 * ProtoBuf解码器
 */
public class ProtoDecoder extends ProtobufDecoder {

    public ProtoDecoder() {
        super(SentProto.Model.getDefaultInstance());
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        ChannelPipeline pipeline = ctx.channel().pipeline();
        try {
            super.decode(ctx, in, list);
            if (list.size() > 0) {
                List<Object> out = new ArrayList<>();
                list.forEach(p -> {
                    SentProto.Model m = (SentProto.Model) p;
                    Sent sent = new Sent();
                    sent.setKey(m.getKey());
                    sent.setTimestamp(m.getTimestamp());
                    sent.putAll(m.getDataMap());
                    out.add(sent);
                });
                list.clear();
                list.addAll(out);
            }
        } catch (Exception ex) {
            pipeline.remove(this);
            // retain is needed because the parent releases the input once decode returns; the
            // extra count keeps it alive for the next handler.
            ctx.fireChannelRead(in.retain());
        }
    }
}
