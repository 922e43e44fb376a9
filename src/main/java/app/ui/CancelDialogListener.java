package app.ui;

import android.content.DialogInterface;

/**
 * Simple <code>OnClickListener</code> that cancels the dialog.
 */
public final class CancelDialogListener implements DialogInterface.OnClickListener {

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Cancel rather than dismiss, so the dialog's cancel listener also runs.
    dialog.cancel();
  }
}
