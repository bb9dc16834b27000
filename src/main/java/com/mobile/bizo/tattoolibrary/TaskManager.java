/*
 * Runs TattooLoadSource tasks one at a time from a FIFO queue. It shows a ProgressDialog for the
 * running task and forwards each finished result to the listener given at construction. enqueue
 * appends an entry and calls startNext, which starts the head only when no task is running.
 * onLoaded then removes that head, clears currentTask, notifies the listener and starts the next
 * entry. The head entry stays in the queue while its task runs, and cancelAll and onLoaded both
 * rely on that. Running tasks report progress and messages through onError, which also makes the
 * dialog visible.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedList;

public class TaskManager implements TattooLoadListener {

    /**
     * Maximum of every dialog's progress bar. Progress passed to onError uses the same scale, so
     * 2500 fills a quarter of a horizontal bar.
     */
    public static final int MAX_PROGRESS = 10000;
    private TattooLoadListener listener;
    private LinkedList<QueuedTask> queue = new LinkedList<QueuedTask>();
    private Dialog progressDialog;
    private Runnable cancelAction;
	/**
	 * Non-null while a queued task runs. It is set only by startNext and cleared only in onLoaded,
	 * and isBusy reads it.
	 */
	private TattooLoadSource currentTask;

    public TaskManager(Context context, TattooLoadListener listener) {
    	this(context, listener, null);
    }
    
    public TaskManager(Context context, TattooLoadListener listener, Runnable cancelAction) {
        this.listener = listener;
        this.cancelAction = cancelAction;
        // startNext replaces this first dialog for each task and takes its context from it. It is
        // shown only if showMessage or onError is called before any task starts.
        progressDialog = createDialog(context, true);
    }

	public TattooLoadSource getTask() {
		return currentTask;
	}

    /**
     * Routes the task's callbacks here without queueing it or marking the manager busy. Its result
     * is forwarded with its own data and removes nothing from the queue. A null task is ignored.
     */
    public void attachTask(TattooLoadSource task) {
        if (task != null) {
            task.setListener(this);
        }
	}

	/**
	 * Stops the running task's callbacks from reaching this manager and hands the task back, for
	 * example for a later attachTask. currentTask and the queue are left as they are, so isBusy
	 * stays true.
	 */
	public Object detachTask() {
		if (currentTask != null) {
			currentTask.setListener(null);
		}
		return currentTask;
	}

	/**
	 * Drops the queued tasks that have not started. The running one still reports its result, so a
	 * destroyed activity can keep a generation's results for its next instance.
	 */
	public synchronized void cancelAll() {
		// Example: a running head with three waiting entries gives size 4, which is cut to 1; when
		// idle, the queue is emptied. The dialog is dismissed while the task goes on, and its next
		// onError call shows the dialog again.
		while (queue.size() > (isBusy() ? 1 : 0)) {
			queue.removeLast();
		}
		dismissDialog();
	}

	public void hideDialog() {
		dismissDialog();
    }

    public void showMessage(String message) {
        onError(message, null);
    }

    public boolean isBusy() {
        return currentTask != null;
    }

	public synchronized void execute(TattooLoadSource task, Object data) {
		execute(task, true, data);
    }

	public synchronized void execute(TattooLoadSource task, boolean dim, Object data) {
		// by default put indeterminate progress dialog
		enqueue(task, dim, true, data);
	}
	
	/**
	 * While a task runs, the new entry just waits until onLoaded starts it. data is handed back
	 * with the result in onLoaded.
	 */
	public synchronized void enqueue(TattooLoadSource task, boolean dim, boolean indeterminate, Object data) {
		QueuedTask t = new QueuedTask(task, dim, indeterminate, data);
        queue.add(t);
        startNext();
    }

    private boolean startNext() {
        if (queue.isEmpty() || isBusy()) {
            return false;
        }
        QueuedTask t = queue.getFirst();
        currentTask = t.getTask();
        // A fresh dialog is built for each task because the progress style is set when the dialog
        // is created.
        dismissDialog();
		// create dialog with proper progress indicator type
        progressDialog = createDialog(progressDialog.getContext(), t.isIndeterminate());
        // The listener is set before start so no callback is lost. The new dialog stays hidden
        // until the task calls onError.
        currentTask.setListener(this);
        setDimBehind(t.isDimmed());
        currentTask.start();
        return true;
    }

    @Override
    public void onError(String message, Integer progress) {
        if (progressDialog instanceof ProgressDialog) {
            ProgressDialog dialog = (ProgressDialog) progressDialog;
            if (message != null) {
                dialog.setMessage(message);
            }
            if (progress != null) {
                dialog.setProgress(progress);
            }
        }
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Throwable t) {
                Log.e("TaskManager", "Cannot show ProgressDialog: " + t.getMessage());
            }
        }
    }

	@Override
	public synchronized void onLoaded(TattooLoadSource task, TaskResult result, Object data) {
        try {
            progressDialog.dismiss();
        } catch (Throwable t) {
			// ignored
        }
        // The head is the task that just finished when it is the reporting task, since only one
        // queued task runs at a time. An attached task has no queue entry, so its own data is
        // passed on and the queued task keeps running. currentTask is cleared before the listener
        // call, so the listener can queue more work and have it start.
        QueuedTask qt = !queue.isEmpty() && queue.getFirst().getTask() == task ? queue.removeFirst() : null;
		if (qt != null) {
			currentTask = null;
		}
		listener.onLoaded(task, result, qt != null ? qt.getData() : data);
        startNext();
    }

    protected void dismissDialog() {
        try {
            progressDialog.dismiss();
        } catch (Throwable t) {
			// ignored
        }
    }

    /**
     * The two branches differ only in progress style: a spinner for indeterminate work, a
     * horizontal bar otherwise. Touches outside never cancel the dialog. With a cancel action set,
     * the back key does: it asks the current AsyncTask to stop without interrupting it, then runs
     * the cancel action even if that request failed.
     */
    protected Dialog createDialog(Context context, boolean indeterminate) {
		// progress dialog is cancellable only if a cancel action is set
    	boolean cancellable = cancelAction != null; 
		if (indeterminate) {
			ProgressDialog pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMax(MAX_PROGRESS);
			pd.setProgress(0);
			pd.setProgressNumberFormat(null);
			pd.setCancelable(cancellable);
			pd.setCanceledOnTouchOutside(false);
			if (cancellable) {
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						try {
							((AsyncTask) currentTask).cancel(false);
						} catch (Throwable t) {
							Log.e("TaskManager", "Cancelling current task has failed", t);
						}
						cancelAction.run();
					}

				});
			}
			return pd;
		} else {
			ProgressDialog pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(MAX_PROGRESS);
			pd.setProgress(0);
			pd.setProgressNumberFormat(null);
			pd.setCancelable(cancellable);
			pd.setCanceledOnTouchOutside(false);
			if (cancellable) {
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						try {
							((AsyncTask) currentTask).cancel(false);
						} catch (Throwable t) {
							Log.e("TaskManager", "Cancelling current task has failed", t);
						}
						cancelAction.run();
					}

				});
			}
			return pd;
		}
    }

    /**
     * Returns false and leaves the flag unset when the dialog has no window yet; startNext ignores
     * the result.
     */
    private boolean setDimBehind(boolean dim) {
        Window window = progressDialog.getWindow();
        if (window != null) {
            if (dim) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            return true;
        }
        return false;
    }

    private static class QueuedTask {
        private TattooLoadSource task;
        private Object data;
		private boolean dimBackground;
		private boolean indeterminate;

		public QueuedTask(TattooLoadSource task, boolean dim, boolean indeterminate, Object data) {
            this.task = task;
			this.dimBackground = dim;
			this.indeterminate = indeterminate;
            this.data = data;
        }

        public TattooLoadSource getTask() {
            return task;
        }

        public Object getData() {
            return data;
        }

		public boolean isDimmed() {
			return dimBackground;
		}

		public boolean isIndeterminate() {
			return indeterminate;
		}
    }
}
