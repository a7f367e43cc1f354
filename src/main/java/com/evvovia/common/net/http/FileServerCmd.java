/*
 * Serves files under a root directory over HTTP. handleCommand resolves the request's path info
 * against the root, answers 404 for paths that escape the root or are not regular files, and
 * streams accepted files through sendResource. Any exception along that path becomes a 500
 * carrying the exception message. Transfers call the dataSentStarted, dataSent and dataSentEnded
 * hooks, which are empty here so that subclasses can override them.
 */
package com.evvovia.common.net.http;

import com.evvovia.common.io.IoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileServerCmd  extends AbstractCommandHandler {

  /**
   * Mutable and shared by all instances; it sizes the copy buffer in both sendResource and
   * sendBytes.
   */
  public static int s_BUFFER_SIZE = 64 * 1024; // By default 64 Kbyte

  private final File m_RootDir;

 
  public FileServerCmd(CommandContext p_Context, String p_CommandName, File p_RootDir) {
    super(p_Context, p_CommandName);
    m_RootDir = p_RootDir;
  }


  public void handleCommand(Request p_Request, Response p_Response) throws Exception {
    try {

      if (p_Request.getPathInfo() == null) {
        throw new IOException("No resource specified.");
      }

      File resource = new File(m_RootDir, p_Request.getPathInfo());

      // refuse paths that leave the root directory (e.g. "../")
      File root = (m_RootDir != null) ? m_RootDir : new File("");
      // With a null root, the boundary is the working directory, because an empty path resolves
      // there. Path.startsWith compares whole name elements, so a sibling such as root2 does not
      // count as inside root.
      if (!resource.toPath().toAbsolutePath().normalize().startsWith(root.toPath().toAbsolutePath().normalize())) {
        p_Response.sendError(404, p_Request.getRequestURI() + " not found.");
        return;
      }

      if (!resource.isFile()) {
        /* send command response back */
        p_Response.sendError(404, p_Request.getRequestURI() + " not found.");
        return;
      }

      sendResource(p_Request, p_Response, resource);
    }catch (Exception e) {
      /* send command response back */
      p_Response.sendError(500, e.getMessage());
    }
  }

  protected final void sendResource(Response p_Response, File p_Resource) throws Exception {
    sendResource(null, p_Response, p_Resource);
  }

  protected final void sendResource(Request p_Request, Response p_Response, File p_Resource) throws Exception {

    InputStream is = null;
    OutputStream os = null;
    try {
      long size = p_Resource.length();
      p_Response.setContentLength(size);
      p_Response.setStatus(200);
      p_Response.setContentType(MimeMap.getDefaultMap().getContentTypeFor(p_Resource.getPath()));
      // Length, status and MIME type must be set before sendHeader; the body then goes to the
      // response output stream.
      p_Response.sendHeader();
      is = new FileInputStream(p_Resource);
      os = p_Response.getOutputStream();

      // send bytes to the output stream
      byte[] buf = new byte[s_BUFFER_SIZE];
      int read = 0;
      try {
        dataSentStarted(p_Request);
        while ((read = is.read(buf)) > 0) {
          os.write(buf, 0, read);
          dataSent(p_Request, read);
        }
      }finally {
        dataSentEnded(p_Request);
      }
      

      os.flush();
    }finally {
      try {
        if (is!=null) is.close();
        if (os!=null) os.close();
      }catch (Exception ex) {}
    }
  }


  public void sendBytes(Request p_Request, InputStream p_In, OutputStream p_Out, long p_StartingBytes, long p_BytesToBeSent)
  throws IOException {

    long skipped = 0;
    long skip;
    // Skipping stops once the start offset is reached or skip() makes no progress.
    while (skipped < p_StartingBytes && (skip = p_In.skip(p_StartingBytes - skipped)) > 0) {
      skipped += skip;
    }
    // The buffer is never larger than the bytes to send. For 100000 bytes with a 65536-byte
    // buffer, the loop reads 65536 bytes and then 34464 through the sized readBuffer call.
    int buf_size = (p_BytesToBeSent < s_BUFFER_SIZE) ? (int)p_BytesToBeSent : s_BUFFER_SIZE;
    byte[] buf = new byte[buf_size];
    
    int read = 0;
    
    long bytes_remaining = p_BytesToBeSent;
    try {
      dataSentStarted(p_Request);
      while (bytes_remaining>0) {
        if (bytes_remaining < buf_size) {
          read = IoHelper.readBuffer(p_In, buf, 0, (int)bytes_remaining);
        }
        else {
          read = IoHelper.readBuffer(p_In, buf);
        }

        // A result of -1 from readBuffer means the input ended before the requested count, so the
        // transfer stops short.
        if (read<=0) {
          break;
        }
        bytes_remaining -= read;

        p_Out.write(buf, 0, read);
        dataSent(p_Request, read);
      }
    }finally {
      dataSentEnded(p_Request);
    }
  }
  
  protected void dataSent(Request p_Request, long p_NbOfBytesSend) {}

  protected void dataSentStarted(Request p_Request) {}

  protected void dataSentEnded(Request p_Request) {}

}
