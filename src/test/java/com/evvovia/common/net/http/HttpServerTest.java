/*
 * Tests the HTTP classes over real loopback connections, one per exchange. The context has three
 * commands: files serves a temporary root, echo writes back what the request parsed, and malformed
 * always throws. Each exchange sends raw request text, lets a pooled RequestHandler answer, and
 * returns every byte sent until the server closes the connection. The tests cover parsing,
 * keep-alive, preset errors, 400 and 500 answers, files being confined to the root, and Request
 * parsing on its own.
 */
package com.evvovia.common.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvovia.common.util.ThreadPool;

/**
 * Runs the HTTP classes as a server program joins them: a loopback ServerSocket, a
 * CommandContext with a FileServerCmd, and a RequestHandler a connection on a ThreadPool thread.
 */
public class HttpServerTest {

  @Rule
  public TemporaryFolder m_Tmp = new TemporaryFolder();

  private ServerSocket m_Server;
  private CommandContext m_Context;
  private FileServerCmd m_FileServer;
  private ThreadPool m_Pool;
  private final List<RequestHandler> m_Handlers = new ArrayList<RequestHandler>();

  /** Answers with what it read from the request. */
  static class EchoCmd extends AbstractCommandHandler {
    EchoCmd(CommandContext p_Context) {
      super(p_Context, "echo");
    }

    @Override
    public void handleCommand(Request p_Request, Response p_Response) throws Exception {
      // Cookies s and t must both be present, or getValue() on a missing cookie throws; every echo
      // request in these tests sends both.
      String echo = String.join("|", p_Request.getMethod(), p_Request.getRequestURI(), p_Request.getServletPath(),
          p_Request.getPathInfo(), Arrays.toString(p_Request.getParameterValues("a")), p_Request.getParameter("b"),
          p_Request.getCookie("s").getValue(), p_Request.getCookie("t").getValue(), p_Request.getHeader("X-Test"),
          p_Request.getClientAddress(), p_Request.getPeerAddress(), new String(p_Request.getPostedData(), "ISO-8859-1"));
      byte[] body = echo.getBytes("ISO-8859-1");
      // Content-Length marks where the body ends on a kept-alive connection; no content type is
      // set, so no Content-Type line is sent.
      p_Response.setContentLength(body.length);
      p_Response.sendHeader();
      p_Response.getOutputStream().write(body);
    }
  }

  @Before
  public void startServer() throws Exception {
    File root = m_Tmp.newFolder("root");
    new File(root, "sub").mkdir();
    Files.write(new File(root, "a.txt").toPath(), "hello file".getBytes("ISO-8859-1"));
    // secret.txt lies next to root rather than inside it, so "/files/../secret.txt" can test
    // whether a path may leave the root.
    Files.write(m_Tmp.newFile("secret.txt").toPath(), "secret".getBytes("ISO-8859-1"));
    // Port 0 lets the system choose a free port, which exchange reads back with getLocalPort.
    m_Server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    m_Context = new CommandContext();
    m_FileServer = new FileServerCmd(m_Context, "files", root);
    new EchoCmd(m_Context);
    // The constructor registers this handler; its MalformedURLException is expected to be answered
    // with 400.
    new AbstractCommandHandler(m_Context, "malformed") {
      @Override
      public void handleCommand(Request p_Request, Response p_Response) throws Exception {
        throw new MalformedURLException("rejected on purpose by the test");
      }
    };
    m_Pool = new ThreadPool(4, "http");
  }

  @After
  public void stopServer() throws Exception {
    m_Pool.destroyResourcePool();
    m_Server.close();
  }

  /**
   * Sends the requests on one connection and returns all that the server sent until it closed
   * the connection. With p_PresetError the handler is given that error and nothing is sent.
   */
  private String exchange(String p_Requests, int p_PresetError) throws Exception {
    // The client connects before accept is called; the backlog holds the connection, so one thread
    // can play both sides.
    try (Socket client = new Socket(InetAddress.getLoopbackAddress(), m_Server.getLocalPort())) {
      Socket socket = m_Server.accept();
      RequestHandler handler = new RequestHandler();
      handler.init(socket, m_Context, m_Handlers, socket.getInetAddress().getHostAddress());
      if (p_PresetError >= 0) {
        // The preset error is expected to be sent without any request being read.
        handler.setError(p_PresetError, "Busy");
      }
      m_Pool.allocateThread(handler).start();
      client.getOutputStream().write(p_Requests.getBytes("ISO-8859-1"));
      // readAllBytes returns only once the server closes the connection, so the server decides
      // when the exchange ends.
      return new String(client.getInputStream().readAllBytes(), "ISO-8859-1");
    }
  }

  private String exchange(String p_Requests) throws Exception {
    return exchange(p_Requests, -1);
  }

  @Test(timeout = 20000)
  public void parsesTheRequestsOfAConnection() throws Exception {
    // Header names match case-insensitively and the first value wins ("first"). x-forwarded-for
    // sets the client address, while the peer stays 127.0.0.1. "%20" is decoded and the repeated
    // "a" gives [1, 2]. The body is 86 bytes, and the answer uses the request's HTTP/1.0.
    String response = exchange("POST /echo/some/path?a=1&b=x%20y&a=2 HTTP/1.0\r\n"
        + "x-test: first\r\nX-Test: second\r\ncookie: s=abc; t=2\r\nx-forwarded-for: 203.0.113.9\r\n"
        + "Content-Length: 5\r\n\r\nhello");
    assertEquals("HTTP/1.0 200 OK\r\nContent-Length: 86\r\n\r\n"
        + "POST|/echo/some/path|echo|some/path|[1, 2]|x y|abc|2|first|203.0.113.9|127.0.0.1|hello", response);
  }

  @Test(timeout = 20000)
  public void keepsHttp11ConnectionsAliveAndSendsAPresetErrorAlone() throws Exception {
    String response = exchange("GET /files/missing HTTP/1.1\r\n\r\n"
        + "POST /echo/x?a=1 HTTP/1.1\r\nCookie: s=1; t=2\r\nContent-Length: 4\r\n\r\nbody"
        + "GET /files/missing HTTP/1.1\r\nConnection: close\r\n\r\n");
    // The lookahead keeps "HTTP/1.1 " at the start of each answer; it works because no body here
    // contains that text.
    String[] answers = response.split("(?=HTTP/1\\.1 )");
    assertEquals(3, answers.length);
    // The reason phrase of this 404 is the text given to sendError, "<uri> not found.".
    assertTrue(answers[0], answers[0].startsWith("HTTP/1.1 404 /files/missing not found.\r\n"));
    // Without X-Forwarded-For the client address is the peer address, and the missing X-Test
    // header gives null.
    assertTrue(answers[1], answers[1].endsWith("|1|2|null|127.0.0.1|127.0.0.1|body"));
    assertTrue(answers[2], answers[2].startsWith("HTTP/1.1 404 "));

    // The body "503 Busy\r\n" is 3 + 1 + 4 + 2 = 10 bytes.
    assertEquals("HTTP/1.1 503 Busy\r\nContent-Type: text/plain\r\nContent-Length: 10\r\n\r\n503 Busy\r\n", exchange("", 503));
    // destroy() closes the socket and leaves the registry under the registry's lock
    synchronized (m_Handlers) {
      assertTrue(m_Handlers.isEmpty());
    }
  }

  @Test(timeout = 20000)
  public void answersBadRequestsWith400Or500AndCloses() throws Exception {
    // The body "400 Bad Request\r\n" is 3 + 1 + 11 + 2 = 17 bytes.
    assertEquals("HTTP/1.1 400 Bad Request\r\nContent-Type: text/plain\r\nContent-Length: 17\r\n\r\n400 Bad Request\r\n",
        exchange("GET /malformed/x HTTP/1.1\r\n\r\n"));
    // An unknown method, or a header line without a colon, is expected to get a 500.
    assertTrue(exchange("BREW /pot HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
    assertTrue(exchange("GET /echo/x HTTP/1.1\r\nno colon\r\n\r\n").startsWith("HTTP/1.1 500 "));
  }

  @Test(timeout = 20000)
  public void servesFilesOfTheRootOnly() throws Exception {
    assertEquals("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 10\r\n\r\nhello file",
        exchange("GET /files/a.txt HTTP/1.0\r\n\r\n"));

    String response = exchange("GET /files/../secret.txt HTTP/1.1\r\n\r\nGET /nope/a HTTP/1.1\r\n\r\n"
        + "GET /files HTTP/1.1\r\n\r\nGET /files/sub HTTP/1.1\r\n\r\nGET /files/a.txt HTTP/1.1\r\n\r\n");
    String[] answers = response.split("(?=HTTP/1\\.1 )");
    assertEquals(5, answers.length);
    // A path that climbs out with ".." gets a 404, so secret.txt is never sent.
    assertTrue(answers[0], answers[0].startsWith("HTTP/1.1 404 /files/../secret.txt not found.\r\n"));
    assertTrue(answers[1], answers[1].startsWith("HTTP/1.1 404 /nope/a not found.\r\n"));
    // A missing file name gives 500 "No resource specified.", and a directory gives 404.
    assertTrue(answers[2], answers[2].startsWith("HTTP/1.1 500 No resource specified.\r\n"));
    assertTrue(answers[3], answers[3].startsWith("HTTP/1.1 404 /files/sub not found.\r\n"));
    assertTrue(answers[4], answers[4].endsWith("\r\n\r\nhello file"));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The answer "23456" is 5 bytes starting at offset 2 of the stream.
    m_FileServer.sendBytes(null, new ByteArrayInputStream("0123456789".getBytes()), out, 2, 5);
    assertEquals("23456", out.toString());
  }

  @Test
  public void splitsPathsAndRejectsBadRequestLines() throws Exception {
    Request request = new Request("127.0.0.1");
    // The URI is decoded before it is split, so "c%2Fd" becomes "c/d" inside the path info. The
    // first segment is the servlet path, and "y" without '=' has no value.
    request.parse(new ByteArrayInputStream("GET /a%20b/c%2Fd/?x=1&y HTTP/1.1\r\nHost: h\r\nhost: i\r\n\r\n".getBytes()));
    assertEquals("/a b/c/d/", request.getRequestURI());
    assertEquals("a b", request.getServletPath());
    assertEquals("c/d/", request.getPathInfo());
    assertEquals("x=1&y", request.getQueryString());
    assertEquals("1", request.getParameter("x"));
    assertEquals(null, request.getParameter("y"));
    assertEquals("h", request.getHeader("HOST"));
    // Both Host fields are kept, and getHeader returns the first, "h".
    assertEquals(2, request.getHttpHeader().getHeaderFields("Host").length);
    // Without a Content-Length field the length is -1.
    assertEquals(-1, request.getContentLength());

    // The same Request is parsed again; a null path info shows that the earlier "c/d/" does not
    // carry over. A line without a protocol counts as HTTP/0.9.
    request.parse(new ByteArrayInputStream("GET /cmd\r\n\r\n".getBytes()));
    assertEquals(Request.HTTP_0_9, request.getProtocol());
    assertEquals(null, request.getPathInfo());
    request.parse(new ByteArrayInputStream("GET /cmd/ HTTP/1.1\r\n\r\n".getBytes()));
    // A trailing slash after the command gives empty path info, not null.
    assertEquals("", request.getPathInfo());
    assertEquals(0, request.getCookies().length);

    try {
      // Empty input is expected to throw EOFException, and returning from the catch is how the
      // test passes.
      request.parse(new ByteArrayInputStream(new byte[0]));
    } catch (EOFException expected) {
      return;
    }
    throw new AssertionError("an empty request was parsed");
  }
}
