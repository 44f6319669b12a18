package com.velvatra.superexplorer2.panel;

import com.velvatra.superexplorer2.SEApp;
import com.velvatra.superexplorer2.common.exceptions.SEException;
import com.velvatra.superexplorer2.common.interfaces.AsyncReturn;
import com.velvatra.superexplorer2.filesystem.FileSystem;

class Panel$12
  implements AsyncReturn<String>
{
  final Panel panel;
  final FileSystem fs;
  final Runnable openRunnable;

  Panel$12(Panel paramPanel, FileSystem paramFileSystem, Runnable paramRunnable)
  {
    this.panel = paramPanel;
    this.fs = paramFileSystem;
    this.openRunnable = paramRunnable;
  }

  @Override
  public void onReturn(String paramString)
  {
    // A null string is ignored, so there is no unlock and no open.
    if (paramString != null)
    {
      try
      {
        // The open runs only after unlock succeeds. An SEException skips the open and shows its
        // message as a toast.
        this.fs.unlock(paramString);
        this.openRunnable.run();
      }
      catch (SEException localSEException)
      {
        SEApp.toast(localSEException.getMessage());
      }
    }
  }
}
