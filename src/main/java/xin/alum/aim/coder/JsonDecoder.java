package xin.alum.aim.coder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;

import xin.alum.aim.model.Sent;
import xin.alum.aim.util.JSONUtils;

/**
 * JSON解码器
 */
public class JsonDecoder extends JsonObjectDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> list) {
        ChannelPipeline pipeline = ctx.channel().pipeline();
        try {
            // The parent splits the stream into complete JSON objects as retained ByteBufs; each is
            // parsed into a Sent and released, while the input stays with the parent's cumulation.
            super.decode(ctx, in, list);
            if (list.size() > 0) {
                List<Object> out = new ArrayList<>();
                list.forEach(p -> {
                    out.add(JSONUtils.fromJson(((ByteBuf) p).toString(CharsetUtil.UTF_8), Sent.class));
                    ReferenceCountUtil.release(p);
                });
                list.clear();
                list.addAll(out);
            }
        } catch (Exception e) {
            // On any failure the decoder removes itself and forwards the raw bytes; retain keeps
            // the buffer alive for the next handler.
            pipeline.remove(this);
            ctx.fireChannelRead(in.retain());
        }
    }
}
