package javax.wireless.messaging;

/**
 * JSR-120 (WMA) message, compile stand-in for the platform API: the game only passes it on.
 */
public interface Message
{
}
