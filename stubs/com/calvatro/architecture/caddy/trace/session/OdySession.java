// Stand-in for the maker's caddy tracing library (com.calvatro.architecture.caddy.trace.session
// .OdySession): the per-thread call session (RPC marks, gray group) and its scopes; not the real
// library.
package com.calvatro.architecture.caddy.trace.session;

/**
 * 线程会话: whether the current thread serves an RPC request, whether it makes a generic RPC call,
 * and the gray group that the request carries.
 */
public final class OdySession {

    private static final ThreadLocal<OdySession> CURRENT = new ThreadLocal<>();

    private boolean rpcRequestThread;
    private boolean genericRpcRequestThread;
    private String grayGroup;

    private OdySession() {
    }

    private OdySession copy() {
        OdySession copy = new OdySession();
        copy.rpcRequestThread = rpcRequestThread;
        copy.genericRpcRequestThread = genericRpcRequestThread;
        copy.grayGroup = grayGroup;
        return copy;
    }

    private static OdySession current() {
        OdySession session = CURRENT.get();
        if (session == null) {
            session = new OdySession();
            CURRENT.set(session);
        }
        return session;
    }

    /**
     * Marks this thread as serving a request that came in by RPC (HTTP or Dubbo), as opposed to
     * a registry notification thread.
     */
    public static void markRpcRequestThread() {
        current().rpcRequestThread = true;
    }

    public static boolean rpcRequestThread() {
        OdySession session = CURRENT.get();
        return session != null && session.rpcRequestThread;
    }

    /**
     * Marks this thread as making a generic ($invoke) RPC call.
     */
    public static void markGenricRpcRequestThread() {
        current().genericRpcRequestThread = true;
    }

    public static boolean genericRpcRequestThread() {
        OdySession session = CURRENT.get();
        return session != null && session.genericRpcRequestThread;
    }

    /**
     * @return the gray group of this thread's request, or null
     */
    public static String getGrayGroup() {
        OdySession session = CURRENT.get();
        return session == null ? null : session.grayGroup;
    }

    public static void setGrayGroup(String grayGroup) {
        current().grayGroup = grayGroup;
    }

    /**
     * Clears the whole session of this thread: marks and gray group.
     */
    public static void remove() {
        CURRENT.remove();
    }

    /**
     * Opens a scope: what is marked or set inside it is undone by {@link Scope#close()}, which puts
     * the session back as it was when the scope was opened.
     */
    public static Scope newScope() {
        OdySession session = CURRENT.get();
        return new Scope(session == null ? null : session.copy());
    }

    /**
     * A saved session state, put back on the opening thread when closed.
     */
    public static final class Scope implements AutoCloseable {

        private final OdySession saved;
        private boolean closed;

        private Scope(OdySession saved) {
            this.saved = saved;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (saved == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(saved);
            }
        }
    }
}
