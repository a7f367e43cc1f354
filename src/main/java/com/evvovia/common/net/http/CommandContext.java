package com.evvovia.common.net.http;

import java.util.Hashtable;

/**
 * Dispatches each request to the command handler registered under the request's servlet path,
 * e.g. "GET /files/a.txt" to command "files" with path info "a.txt".
 */
public class CommandContext implements RequestDispatcher {

  private final Hashtable<String, AbstractCommandHandler> m_Handlers = new Hashtable<String, AbstractCommandHandler>();

  public void addCommandHandler(String p_CommandName, AbstractCommandHandler p_Handler) {
    m_Handlers.put(p_CommandName, p_Handler);
  }

  /**
   * Requests for a command that is not registered get a 404.
   */
  public void dispatch(Request p_Request, Response p_Response) throws Exception {
    AbstractCommandHandler handler = m_Handlers.get(p_Request.getServletPath());
    if (handler == null) {
      p_Response.sendError(404, p_Request.getRequestURI() + " not found.");
    }else {
      handler.handleCommand(p_Request, p_Response);
    }
  }
}
