/**
 * Each task start, success and error first updates the form's task state and is then passed to the
 * next listener; with no next listener, errors are shown on the form.
 */
final class ChainedListener implements TaskListener {

private final MainForm form;
private final TaskListener next;

public ChainedListener(MainForm form, TaskListener next) {
this.form = form;
this.next = next;
}

public final void notifySuccess() {
form.finishTask();
if (next != null){ next.notifySuccess();}
}

public final void notifyError(Exception e) {
form.finishTask();
if (next != null){ next.notifyError(e);}
else{ form.showError(e);}
}

public final void notifyStart() {
form.startTask();
if (next != null) {next.notifyStart();}
}
  
}
