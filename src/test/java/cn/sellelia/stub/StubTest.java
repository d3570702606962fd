package cn.sellelia.stub;

import cn.sellelia.rest.sdk.Configure;

import java.io.IOException;

import org.jdeferred.Promise;
import org.junit.AfterClass;
import org.junit.BeforeClass;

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
