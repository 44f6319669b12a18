package com.velvatra.superexplorer2.panel;

class Panel$27$1
  implements Runnable
{
  final Panel$27 updateTask;

  Panel$27$1(Panel$27 paramUpdateTask)
  {
    this.updateTask = paramUpdateTask;
  }

  @Override
  public void run()
  {
    // Runs the view half of the directory update once the handler reaches the posted task.
    this.updateTask.onPostExecute();
  }
}
