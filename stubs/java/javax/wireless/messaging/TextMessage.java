package javax.wireless.messaging;

/** STAND-IN for the JSR 120 text message: only the member the game calls. */
public interface TextMessage extends Message {
	void setPayloadText(String text);
}
