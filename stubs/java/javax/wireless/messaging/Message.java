package javax.wireless.messaging;

/** STAND-IN for the JSR 120 message type (the phone's messaging API is not served). */
public interface Message {
}
