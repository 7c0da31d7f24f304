/*
 * Builds a server reply with a key, a code, an optional message and string data, and turns it into
 * a ReplyProto model for the binary body; a new reply has code 0 and empty data.
 */
package xin.alum.aim.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import xin.alum.aim.constant.AIMConstant;
import xin.alum.aim.model.proto.ReplyProto;

/**
 * 服务端回复的消息
 */
@Getter
@Setter
public class Reply extends Transportable {
    private String key;
    private int code;
    private String message;
    private Map<String, String> data = new HashMap<>();

    public void putAll(Map<String, String> map) {
        data.putAll(map);
    }

    @Override
    public int getType() {
        return AIMConstant.DATA_TYPE_REPLY;
    }

    /**
     * Kept out of JSON, so a JSON-encoded reply carries its fields and not the protobuf bytes.
     */
    @JsonIgnore
    @Override
    public byte[] getBody() {
        return toBuilder().toByteArray();
    }

    @Override
    public ReplyProto.Model toBuilder() {
        ReplyProto.Model.Builder builder = ReplyProto.Model.newBuilder().setKey(key).setCode(code).setTimestamp(getTimestamp()).putAllData(data);
        // Protobuf setters reject null, so the message is set only when present; the key must
        // likewise be non-null here.
        if (message != null) {
            builder.setMessage(message);
        }
        return builder.build();
    }
}
