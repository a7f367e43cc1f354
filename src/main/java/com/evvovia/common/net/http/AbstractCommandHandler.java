package com.evvovia.common.net.http;

/**
 * A command of a {@link CommandContext}, which hands it the requests whose servlet path is the
 * command name.
 */
public abstract class AbstractCommandHandler {

  /**
   * Registers this handler in the context under the command name.
   */
  public AbstractCommandHandler(CommandContext p_Context, String p_CommandName) {
    p_Context.addCommandHandler(p_CommandName, this);
  }

  public abstract void handleCommand(Request p_Request, Response p_Response) throws Exception;
}
