package com.evvovia.common.net.http;

/**
 * Handles the parsed requests of a {@link RequestHandler}. A throw is answered with a 500.
 */
public interface RequestDispatcher {

  public void dispatch(Request p_Request, Response p_Response) throws Exception;
}
