package io.reactivex.android.messaging;

/**
 * Stand-in for the push-messaging SDK's message: no push service delivers one here.
 */
public class MessagePayload {
    private CipherPayload cipherPayload;

    public MessagePayload(CipherPayload cipherPayload) {
        this.cipherPayload = cipherPayload;
    }

    public CipherPayload getCipherPayload() {
        return cipherPayload;
    }

    /** The decoded part of a message: what kind it is and what it asks for. */
    public static class CipherPayload {
        private final String category;
        private final String action;

        public CipherPayload(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public String getCategory() {
            return category;
        }

        public String getAction() {
            return action;
        }
    }
}
