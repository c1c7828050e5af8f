package com.sollerel.jreader;

import java.io.IOException;
import java.net.URI;

import readerserver.ReaderServer;

/**
 * The Reader server replacement (stubs/server) for the tests: started once per test JVM (each
 * test class runs in its own) at the address that the system property jreader.server gives.
 */
public final class TestServer {

    private static ReaderServer server;

    private TestServer() {
    }

    public static synchronized ReaderServer get() throws IOException {
        // Started lazily and once. The lock makes concurrent callers share one server.
        if (server == null) {
            // The property must be set, since URI.create(null) throws.
            final URI uri = URI.create(System.getProperty("jreader.server"));
            server = ReaderServer.start(uri.getHost(), uri.getPort());
        }
        return server;
    }
}
