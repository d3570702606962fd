package cn.sellelia.stub;

import cn.sellelia.rest.sdk.Configure;

import java.io.IOException;
import java.net.ServerSocket;

import org.jdeferred.Promise;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;

/**
 * Starts the stand-in server on a free port and points Configure at it.
 */
public abstract class StubTest {
    private static StubServer server;

    @BeforeClass
    public static void startStub() throws IOException {
        server = new StubServer(0);
        Configure.getInstance().setPort(server.start());
        Configure.getInstance().setAccessToken(null);
    }

    @AfterClass
    public static void stopStub() {
        server.stop();
    }

    /** Runs the job with Configure pointed at the given port, then points it back. */
    protected static void atPort(int port, ThrowingRunnable job) throws Throwable {
        int stub = Configure.getInstance().getPort();
        Configure.getInstance().setPort(port);
        try {
            job.run();
        } finally {
            Configure.getInstance().setPort(stub);
        }
    }

    /** A port that nothing listens on. */
    protected static int closedPort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Waits for the promise and answers its value, or throws its failure. */
    @SuppressWarnings("unchecked")
    protected static <D> D await(Promise<D, Throwable, ?> promise) throws Throwable {
        promise.waitSafely();
        Object[] result = new Object[1];
        promise.done(d -> result[0] = d).fail(f -> result[0] = f);
        if (promise.isRejected()) {
            throw (Throwable) result[0];
        }
        return (D) result[0];
    }
}
