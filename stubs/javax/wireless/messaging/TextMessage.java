package javax.wireless.messaging;

/**
 * JSR-120 (WMA) text message, compile stand-in for the platform API with the member the game calls.
 */
public interface TextMessage extends Message
{
	public void setPayloadText(String data);
}
