/**
 * Listens to the outcome of a task
 */
interface TaskListener {

	/**
	 * Called when the task is successful
	 */
	public void notifySuccess();

	/**
	 * Called when an error occurs
	 * 
	 * @param ex The exception/error that occurred
	 */
	public void notifyError(Exception ex);

	/**
	 * Called before the task runs
	 */
	public void notifyStart();
}
