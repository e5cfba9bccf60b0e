package app.firelytics;

/**
 * Stand-in for the Firelytics analytics SDK: no server is reached. It only remembers, for this
 * process, which of the install events has been recorded.
 */
public class Firelytic {
    private static final Firelytic INSTANCE = new Firelytic();

    private boolean installReferrerRecorded;
    private boolean registeredOnServer;
    private boolean userInfoRecorded;

    public static Firelytic instance() {
        return INSTANCE;
    }

    public boolean isInstallReferrerRecorded() {
        return installReferrerRecorded;
    }

    public boolean isRegisteredOnServer() {
        return registeredOnServer;
    }

    public boolean isUserInfoRecorded() {
        return userInfoRecorded;
    }

    /** Marks action 0 (install referrer), 1 (registration) or 2 (user info) as recorded. */
    public void markRecorded(int action) {
        if (action == 0) {
            installReferrerRecorded = true;
        } else if (action == 1) {
            registeredOnServer = true;
        } else if (action == 2) {
            userInfoRecorded = true;
        }
    }
}
