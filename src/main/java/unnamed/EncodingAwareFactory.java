/*
 * Creates senders only for encodings in a fixed set. When the encoding is in the set, the result
 * is an EncodedSender built from the stored delegate and source factories plus the call's name,
 * encoding and transform. Any other encoding is logged together with the supported set.
 */
package unnamed;

import java.util.Set;

/**
 * A {@link SenderFactory} that returns a {@link Sender} if an encoding is supported,
 * otherwise logs the unsupported encoding and returns null.
 */
public final class EncodingAwareFactory implements SenderFactory {

    public final Set supportedEncodings;
    public final DelegateFactory delegateFactory;
    public final SourceFactory sourceFactory;

    public EncodingAwareFactory(
            Set supportedEncodings,
            DelegateFactory delegateFactory,
            SourceFactory sourceFactory
    ) {
        this.supportedEncodings = supportedEncodings;
        this.delegateFactory = delegateFactory;
        this.sourceFactory = sourceFactory;
    }

    @Override
    public Sender create(String name, Class type, Encoding encoding, Transformer transform) {
        // Membership is decided by the set's contains, so Encoding equality picks the branch; the
        // type argument plays no part in the choice.
        if (supportedEncodings.contains(encoding)) {
            return new EncodedSender(delegateFactory, name, encoding, transform, sourceFactory);
        } else {
            Logger.log(
                    "%s is not supported byt this factory. Supported encodings are: %s.",
                    new Object[]{encoding, supportedEncodings}
            );

            // Callers must handle null here, because nothing is thrown for an unsupported
            // encoding.
            return null;
        }
    }
}
