package com.evvovia.common.net.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Handles the HTTP requests read from a single client socket.</p>
 * <p/>
 * <p>All request properties are collected in a {@link Request} object and
 * response properties in a {@link Response} object; both are handed to a
 * {@link RequestDispatcher}.</p> <p/>The IO streams used for
 * exchanging the request and response data are not kept open if the HTTP peer
 * does not accept persistent connections (HTTP/1.1). Persistent connections
 * are supported in terms of HTTP protocol version 1.1.
 *
 */
public class RequestHandler implements Runnable {

    /**
     * Logger to use for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RequestHandler.class);

    ////////////////////////////////////////////////////////////////////////////
    // Static
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Null handler registry. This one is used to indicate uninitialized
     * registries. <code>RequestHandler</code> checks if those registries are set
     * before using them.
     */
    private static final List<RequestHandler> NULL_HANDLER_REGISTRY = new ArrayList<RequestHandler>(1);

    ////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////

    /**
     * The socket from which HTTP requests are read.
     */
    private Socket m_RequestSocket = null;

    /**
     * Dispatches the parsed requests.
     */
    private RequestDispatcher m_RequestDispatcher = null;

    /**
     * If <code>true</code>, this <code>RequestHandler</code> will continue
     * processing HTTP requests.
     */
    private boolean m_IsRunning = false;

    /**
     * Registry of active <code>RequestHandler</code> instances.
     */
    private volatile List<RequestHandler> m_HandlerRegistry =
            RequestHandler.NULL_HANDLER_REGISTRY;

    private int m_ErrorCode = -1;
    private String m_ReasonPhrase;

    /**
     * Must run before run(). Socket and dispatcher are stored even when the null-registry check
     * then throws, while the registry field keeps its placeholder.
     */
    public synchronized void init(Socket p_RequestSocket,
                                  RequestDispatcher p_RequestDispatcher,
                                  List<RequestHandler> p_HandlerRegistry,
                                  String p_ClientAddress) {
        m_RequestSocket = p_RequestSocket;
        m_RequestDispatcher = p_RequestDispatcher;
        if (p_HandlerRegistry == null) {
            throw new IllegalArgumentException("Handler registry null!");
        }
        m_HandlerRegistry = p_HandlerRegistry;
        m_ClientAddress = p_ClientAddress;
    }

    /**
     * Address of the connected client.
     */
    private String m_ClientAddress;

    /**
     * Return the socket from which the requests are read
     *
     * @return the socket
     */
    public Socket getRequestSocket() {
        return m_RequestSocket;
    }

    /**
     * Return the RequestDispatcher to dispatch the requests to
     *
     * @return a RequestDispatcher
     */
    public RequestDispatcher getRequestDispatcher() {
        return m_RequestDispatcher;
    }

    /**
     * Handles the HTTP requests of the connection, or sends the preset error
     * if one was set.
     */
    @Override
    public void run() {
        // A status of -1 (the initial value) means no preset error. Any value of 0 or more skips
        // request parsing, registration and dispatch: the status alone is sent and the socket
        // closed.
        if (m_ErrorCode >= 0) {
            try {
                Response l_Resp = new Response(m_RequestSocket.getOutputStream());
                l_Resp.sendError(m_ErrorCode, m_ReasonPhrase);
            } catch (Throwable ee) {
                LOG.error("Exception in sending error " + ee);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Stacktrace:", ee);
                }
            } finally {
                try {
                    m_RequestSocket.close();
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        // Set before registration so the loop below starts, and so a destroy() from another thread
        // can stop it by clearing the flag.
        setRunning(true);
        try {

            boolean l_HasErrors = false;
            Request l_Req = null;
            Response l_Resp = null;
            CloseTrackingOutputStream l_OS = null;
            InputStream l_IS = null;

            // Reads the volatile field once, so the checks and the add below act on the same list
            // even if init() runs again.
            List<RequestHandler> l_Reg = m_HandlerRegistry;
            if (l_Reg == null) {
                throw new IllegalArgumentException("Handler registry null!");
            }

            if (l_Reg == RequestHandler.NULL_HANDLER_REGISTRY) {
                throw new IllegalArgumentException("Handler registry not initialized!");
            }

            // Locks the registry list itself; destroy() takes the same lock before removing this
            // handler.
            synchronized (l_Reg) {
                l_Reg.add(this);
            }

            try {
                l_IS = new ServletInputStreamImpl(m_RequestSocket.getInputStream());

                l_OS =
                        new CloseTrackingOutputStream(m_RequestSocket.getOutputStream());

                // fill the request
                l_Req =
                        new Request(m_ClientAddress);
                l_Resp =
                        new Response(l_OS);
            } catch (Exception l_E) {
                LOG.info("Unable to get IO streams" + l_E.getMessage(), l_E);
                l_HasErrors = true;
            }

            // One pass per request. The flag is set to true first, so any exception, or a request
            // that cannot be kept alive, ends the loop. Only the keep-alive branch clears it.
            while (!l_HasErrors && isRunning()) {
                try {
                    l_HasErrors = true;

                    // set the timeout
                    m_RequestSocket.setSoTimeout(5000);

                    // parse the request
                    l_Req.parse(l_IS);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Request: " + l_Req);
                        LOG.debug("Dispatching request");
                    }

                    // responses use the same protocol
                    l_Resp.setProtocol(l_Req.getProtocol());

                    // dispatch the call.
                    m_RequestDispatcher.dispatch(l_Req, l_Resp);

                    // output stream may be closed after a servlet call
                    if (!l_OS.isClosed()) {
                        try {
                            l_OS.flush();
                        } catch (Exception l_E) {
                            // no code
                        }
                    }

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Request dispatched, response sent");
                        StringBuffer l_SB = new StringBuffer();
                        l_Resp.writeHeader(l_SB);
                        LOG.debug(l_SB.toString());
                    }

                    // check if a HTTP/1.1, non-cancelled connection can be
                    // kept running
                    if (("HTTP/1.1".equals(l_Req.getProtocol()))
                            && !"close"
                            .equalsIgnoreCase(l_Req.getHeader("Connection"))) {

                        // Closing the wrapper closed the socket's output, so no further response
                        // could be written on this connection.
                        if(l_OS.isClosed()) {
                            LOG.debug("Could keep connection open (HTTP/1.1), but output stream closed. Therefore closing connection.");
                        } else {

                            LOG.debug("Keeping connection open (HTTP/1.1)");
                            // keep the connection open
                            l_HasErrors = false;
                            // reset the response
                            l_Resp.reset();
                            // reset the request
                            l_Req.reset();
                        }
                    }

                } catch (MalformedURLException l_E) {
                    // URL is not compliant
                    LOG.info("Unable to handle request (malformed URL): "
                            + l_E.getMessage());
                    // The loop still ends after the 400, because the error flag stays set.
                    sendError(l_Resp, 400);
                } catch (InterruptedIOException l_E) {
                    LOG.info("Connection timed out.");
                } catch (SocketException l_E) {
                    // destroy() clears the running flag before closing the socket. A
                    // SocketException seen while still running therefore came from the peer side.
                    if (isRunning()) {
                        // socket closed by browser
                        LOG.info("Socket probably closed by browser: "
                                + l_E.getMessage());
                    } else {
                        // socket closed by destroy()
                        LOG.info("Socket closed by destroy()");
                    }
                } catch (EOFException l_E) {
                    LOG.info("Unexpected EOF: " + l_E);
                } catch (Throwable l_E) {
                    LOG.error("Unable to handle request: ", l_E);
                    // Also catches Errors, so the handler always reaches destroy(). l_Resp is
                    // non-null here because the loop only runs after the streams were created.
                    sendError(l_Resp, 500);
                }
            }

        } catch (Throwable l_T) {
            LOG.error("Unhandled exception in RequestHandler: ", l_T);
        } finally {
            // Runs even when the registry checks threw, so the socket is always closed.
            destroy();
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // Implementation
    ////////////////////////////////////////////////////////////////////////////


    /**
     * Returns whether the handler is in "running" state.
     */
    public synchronized boolean isRunning() {
        return m_IsRunning;
    }

    /**
     * Stops the handler, closes the socket and removes the handler from the
     * registry.
     */
    public void destroy() {
        // Lock order is registry, then this. Any caller that holds this handler's lock must not
        // then lock the registry, or it can deadlock against this method.
        synchronized (m_HandlerRegistry) {
            synchronized (this) {
                setRunning(false);
                try {
                    LOG.trace("Closing socket");
                    // Closing the socket from another thread unblocks a pending read in run(),
                    // which then fails with a SocketException.
                    m_RequestSocket.close();
                } catch (Exception l_E) {
                    // no code
                }
                // Has no effect if the handler was never added, as on the preset-error path.
                m_HandlerRegistry.remove(this);
            }
        }

        LOG.debug("RequestHandler destroyed");
    }

    ////////////////////////////////////////////////////////////////////////////
    // Non-public
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Sets the running state of the handler.
     *
     * @param p_IsRunning <code>true</code> if the handler should be in "running"
     *                    state, <code>false</code> if it should be in "idle" state.
     */
    private synchronized void setRunning(boolean p_IsRunning) {
        // Synchronized so a change made by destroy() on another thread is seen by the loop in
        // run().
        m_IsRunning = p_IsRunning;
    }

    /**
     * Sends the specified HTTP error status code to the client.
     *
     * @param p_Response   the Response to use for sending the error code
     * @param p_ErrorCode  HTTP status code.
     */
    private void sendError(Response p_Response,
                           int p_ErrorCode) {
        // All failures are swallowed, since the connection is ended right after the error is sent.
        try {
            p_Response.sendError(p_ErrorCode);
        } catch (Throwable l_T) {
            LOG.error("Unable to send error response: ", l_T);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Inner class
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Wraps an output stream and keeps track of its closedness state
     */
    private static class CloseTrackingOutputStream
            extends OutputStream {
        /////////////////////////////////////////////////////////////////////////
        // Fields
        /////////////////////////////////////////////////////////////////////////

        /**
         * The real stream
         */
        private OutputStream m_Out;

        /**
         * The closedness state
         */
        private boolean m_IsClosed = false;

        /////////////////////////////////////////////////////////////////////////
        // Constructors
        /////////////////////////////////////////////////////////////////////////

        /**
         * Construct a new CloseTrackingOutputStream
         *
         * @param p_Out the OutputStream this instance wraps
         */
        public CloseTrackingOutputStream(OutputStream p_Out) {
            super();
            m_Out = p_Out;
        }

        /////////////////////////////////////////////////////////////////////////
        // OutputStream implementation
        /////////////////////////////////////////////////////////////////////////

        /**
         * Close the connection - subsequent calls to this instance will have the
         * same result as the underlying stream, but {@link #isClosed} will return
         * true.
         */
        @Override
        public void close()
                throws IOException {
            // The flag is set before delegating, so isClosed() reports true even when the
            // underlying close throws.
            m_IsClosed = true;
            m_Out.close();
        }

        /**
         * Returns whether or not this instance is closed (ie whether or not a call to
         * {@link #close} has been made.
         *
         * @return true if this instance is closed.
         */
        public boolean isClosed() {
            return m_IsClosed;
        }

        @Override
        public void flush() throws IOException {
            m_Out.flush();
        }

        @Override
        public void write(int p_Byte) throws IOException {
            m_Out.write(p_Byte);
        }

        @Override
        public void write(byte[] p_Bytes) throws IOException {
            m_Out.write(p_Bytes, 0, p_Bytes.length);
        }

        @Override
        public void write(byte[] p_Bytes, int p_Off, int p_Len) throws IOException {
            m_Out.write(p_Bytes, p_Off, p_Len);
        }
    }// class CloseTrackingOutputStream

    /**
     * Must be called before run() to take effect. A status of 0 or more makes run() send only this
     * error.
     */
    public void setError(int p_StatusCode, String p_ReasonPhrase) {
        m_ErrorCode = p_StatusCode;
        m_ReasonPhrase= p_ReasonPhrase;
    }
}// class <code>RequestHandler</code>
