/*
 * Serves the files of one folder over HTTP to local clients only: the first argument is the port,
 * the second the folder, which is served under the command "files". Each accepted connection gets
 * its own RequestHandler, which runs on a thread of a 20-thread pool and dispatches through the
 * shared context.
 */
import com.evvovia.common.net.http.CommandContext;
import com.evvovia.common.net.http.FileServerCmd;
import com.evvovia.common.net.http.RequestHandler;
import com.evvovia.common.util.ThreadPool;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the files of a folder on the loopback address: GET /files/<name>.
 * Usage: FileServer <port> <folder>
 */
public class FileServer {

  public static void main(String[] p_Args) throws Exception {
    CommandContext context = new CommandContext();
    new FileServerCmd(context, "files", new File(p_Args[1]));
    ThreadPool pool = new ThreadPool(20, "http");
    List<RequestHandler> handlers = new ArrayList<RequestHandler>();

    // Binding to the loopback address keeps other hosts from connecting, and 50 is the backlog of
    // pending connections. A non-numeric port throws NumberFormatException before the socket
    // opens.
    try (ServerSocket server = new ServerSocket(Integer.parseInt(p_Args[0]), 50, InetAddress.getLoopbackAddress())) {
      while (true) {
        Socket socket = server.accept();
        RequestHandler handler = new RequestHandler();
        handler.init(socket, context, handlers, socket.getInetAddress().getHostAddress());
        pool.allocateThread(handler).start();
      }
    }
  }
}
