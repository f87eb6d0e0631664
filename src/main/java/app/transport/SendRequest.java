package app.transport;

import encoding.Encoding;
import encoding.Transformer;

/**
 * Groups the transport context, encoding, transformer and factory needed for a send into an
 * immutable holder that has no behaviour of its own.
 */
public final class SendRequest {

    public final TransportContext context;
    public final Encoding encoding;
    public final Transformer transformer;
    public final TransportFactory factory;

    public SendRequest(TransportContext context, Encoding encoding, Transformer transformer, TransportFactory factory) {
        this.context = context;
        this.encoding = encoding;
        this.transformer = transformer;
        this.factory = factory;
    }
}
