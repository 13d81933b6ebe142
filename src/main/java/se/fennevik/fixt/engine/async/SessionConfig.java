package se.fennevik.fixt.engine.async;

/**
 * SessionConfig contains the settings for a {@link SessionHandle}
 * instance.
 */
public class SessionConfig {
    private String localName;
    private String remoteName;
    private String userName;
    private String defaultPassword;

    /**
     * Constructor.
     */
    public SessionConfig() {
    }

    /**
     * Copy constructor
     */
    public SessionConfig(SessionConfig obj) {
        // obj must not be null. Only String references are copied, and strings are immutable, so
        // later setters on either object never affect the other.
        this.localName = obj.localName;
        this.remoteName = obj.remoteName;
        this.userName = obj.userName;
        this.defaultPassword = obj.defaultPassword;
    }

    /**
     * @return the local participant name.
     */
    public synchronized String getLocalName() {
        // Accessors are synchronized on this instance, so a value set by one thread is seen by a
        // later get from another thread.
        return localName;
    }

    /**
     * @param localName
     *            the local participant name.
     */
    public synchronized void setLocalName(String localName) {
        this.localName = localName;
    }

    /**
     * @return the remote participant name.
     */
    public synchronized String getRemoteName() {
        return remoteName;
    }

    /**
     * @param remoteName
     *            the remote participant name.
     */
    public synchronized void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    /**
     * @return the user name that will be used when logging in the session.
     */
    public synchronized String getUserName() {
        return userName;
    }

    /**
     * @param username
     *            the username that will be used when logging in the session.
     */
    public synchronized void setUserName(String username) {
        this.userName = username;
    }

    /**
     * @return the password that will be used as default when logging in the
     *         session.
     */
    public synchronized String getDefaultPassword() {
        return defaultPassword;
    }

    /**
     * @param defaultPassword
     *            the password that will be used as default when logging in the
     *            session.
     */
    public synchronized void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    @Override
    public synchronized String toString() {
        // Synchronized so all four fields come from one consistent state; a field that was never
        // set prints as null. A set password prints masked.
        StringBuilder str = new StringBuilder();
        str.append("SessionConfig[");
        str.append("localname=").append(localName);
        str.append(", remotename=").append(remoteName);
        str.append(", username=").append(userName);
        str.append(", password=").append(defaultPassword == null ? null : "****");
        str.append("]");
        return str.toString();
    }
}
