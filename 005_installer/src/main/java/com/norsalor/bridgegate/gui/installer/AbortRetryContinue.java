/*
 * Wraps an SWT message box with abort, retry and ignore buttons and turns the pressed button into
 * an InstallAction, with ignore mapped to CONTINUE. open clears the cached action, lets getAction
 * show the box, then maps the action back to the SWT button code.
 */
package com.norsalor.bridgegate.gui.installer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 *         <p>
 *         This class represents a Message Box with Abort, Retry, and Continue buttons
 */

public class AbortRetryContinue extends MessageBox {
  private AbortRetryContinue self = this;


  private volatile InstallAction action = null;

  public AbortRetryContinue(Shell parent) {
    this(parent, "");
  }

  public AbortRetryContinue(Shell parent, String message) {
    super(parent, SWT.ABORT | SWT.RETRY | SWT.IGNORE);

  }


  /**
   * Shows the box only while no action is cached, so later calls return the same answer until open
   * clears it. Any other return code, such as closing the box, counts as ABORT.
   */
  public InstallAction getAction() {
    if (action == null) {
      synchronized (this) {
        if (action == null) {
          switch (super.open()) {
            case SWT.ABORT:
              action = InstallAction.ABORT;
              break;
            case SWT.RETRY:
              action = InstallAction.RETRY;
              break;
            case SWT.IGNORE:
              action = InstallAction.CONTINUE;
              break;
            default:  // default to be very safe
              action = InstallAction.ABORT;
              break;
          }
        }
      }
    }
    return action;
  }

  @Override
  public synchronized int open() {
    this.action = null;
    int result = SWT.ABORT;
    switch (getAction()) {
      case ABORT:
        result = SWT.ABORT;
        break;
      case RETRY:
        result = SWT.RETRY;
        break;
      case CONTINUE:
        result = SWT.IGNORE;
        break;
      default:
        result = SWT.ABORT;
    }
    return result;
  }

}
