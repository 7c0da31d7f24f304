/*
 * Abstract base for network messages that carries a Netty reference count but frees nothing when
 * that count reaches zero. Subclasses supply a type code, a raw body and a protobuf form, and each
 * instance records a priority and its creation time.
 */
package xin.alum.aim.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.protobuf.MessageLite;

import io.netty.util.AbstractReferenceCounted;
import io.netty.util.ReferenceCounted;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Reference-counted base type for messages transported over the network
 */
@EqualsAndHashCode
@ToString
public abstract class Transportable extends AbstractReferenceCounted {
    private static final long serialVersionUID = 1L;
    /**
     * Created per instance through getClass(), so it is named after the concrete subclass; kept
     * out of JSON output.
     */
    @JsonIgnore
    @Getter
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    @Getter @Setter
    private int priority = 0;
    /**
     * Set when the object is constructed, in epoch milliseconds.
     */
    @Getter @Setter
    private long timestamp = System.currentTimeMillis();

    /**
     * @return element type
     */
    public abstract int getType();

    public abstract byte[] getBody();

    public abstract MessageLite toBuilder();

    /**
     * Intentionally empty, so a count of zero releases nothing and the object is left to garbage
     * collection.
     */
    @Override
    protected void deallocate() {

    }

    /**
     * The hint is ignored, so no leak-tracking record is kept.
     */
    @Override
    public ReferenceCounted touch(final Object hint) {
        return this;
    }
}
