/*
 * Abstract base for tasks run by a TaskManager: it holds each task's lifecycle state behind the
 * read/write lock inherited from LockableEntity and decides when the task should next run. A run
 * begins with onStart, may report through updateProgress, and ends in finishTask, failTask, cancel
 * or markObsolete, each of which notifies the TaskManager after the lock is released. getRuntime
 * and initialRuntime turn status, timeout, retry pause and pended date into a TaskRuntime. save
 * writes the task as a row of the "tasks" table, the Cursor constructor reads one back, and toJSON
 * exports the state as a React Native map.
 */
package com.veldanex.bunny.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.veldanex.bunny.BunnyException;
import com.veldanex.bunny.localdevice.LocalDevice;
import com.veldanex.bunny.model.LockableEntity;
import com.veldanex.bunny.utility.ID;
import com.veldanex.bunny.utility.JSONSerializer;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.michaelflisar.lumberjack.L;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.concurrent.locks.Lock;

/**
 * Base class for the various types of
 * {@link TaskManager} tasks
 */
public abstract class Task extends LockableEntity {
   /**
    * Set once, at construction or from the created_at column; getElapsed falls back to it when the
    * task never ran, and an insert also uses it as updated_at.
    */
   private final Date mCreatedDate;
   protected final int mType;
   /**
    * Zero means the task has not been stored yet: save inserts a new row while it is zero and then
    * keeps the row id that the insert returns.
    */
   protected long mID;
   protected TaskManager mTaskManager;

   private boolean mCancelled;
   /**
    * Set by getRuntime when an executing task overruns its timeout, and cleared again by onStart.
    */
   private boolean mTimedOut;
   private int mStatus;
   /**
    * Start of the current timeout window; onStart and extendTimeout set it, and getRuntime falls
    * back to mLastRun when it is null.
    */
   private Date mTimeoutStartDate;
   private Date mLastRun;
   private Date mFinishDate;
   private TaskResult mResult;
   private String mStep;
   private int mProgress;
   private long mRetryPause;
   private int mRunCount;

   /**
    * Only meaningful while the status is PENDED, when getRuntime returns it as the next run time;
    * onStart clears it.
    */
   private Date mPendedDate;


   @Retention(RetentionPolicy.SOURCE)
   public @interface TaskType {
   }

   public final static int TASK_TYPE_UNKNOWN = 0;
   public final static int TASK_TYPE_DEPROVISION = 1;
   public final static int TASK_TYPE_PROVISION = 2;
   public final static int TASK_TYPE_FETCH_LOG = 3;
   public final static int TASK_TYPE_CHECK_MAIL = 4;
   public final static int TASK_TYPE_UPDATE_CONFIG = 5;
   public final static int TASK_TYPE_FETCH_EVENTS = 6;
   public final static int TASK_TYPE_NOTE_SOFTWARE_VERSION = 7;
   public final static int TASK_TYPE_UPGRADE_FIRMWARE = 8;
   public final static int TASK_TYPE_CONFIGURE_WIFI = 9;

   @Retention(RetentionPolicy.SOURCE)
   public @interface TaskStatus {
   }

   public final static int TASK_STATUS_NONE = 0;
   public final static int TASK_STATUS_EXECUTING = 1;
   public final static int TASK_STATUS_WAITING_FOR_DEVICE = 2;
   public final static int TASK_STATUS_FAILED = 3;
   public final static int TASK_STATUS_SUCCEEDED = 4;
   public final static int TASK_STATUS_PENDED = 5;

   @Retention(RetentionPolicy.SOURCE)
   public @interface TaskPriority {
   }

   public final static int TASK_PRIORITY_LOWEST = 0;
   public final static int TASK_PRIORITY_LOW = 1;
   public final static int TASK_PRIORITY_HIGH = 2;
   public final static int TASK_PRIORITY_INTERACTIVE = 3;

   @Retention(RetentionPolicy.SOURCE)
   public @interface TaskValidity {
   }

   public final static int TASK_VALIDITY_VALID = 0;
   public final static int TASK_VALIDITY_INVALID = 1;
   public final static int TASK_VALIDITY_UNNECESSARY = 2;


   public interface Callback {
      void onSuccess(JSONSerializer result);

      void onFailure(BunnyException exception);
   }

   /**
    * A new task starts with id 0, so its first save inserts a row; every other state field keeps
    * its Java default, which makes the status 0, NONE.
    */
   protected Task(@TaskType int taskType, TaskManager taskManager) {
      mCreatedDate = new Date();

      mTaskManager = taskManager;
      mID = 0;
      mType = taskType;

   }

   /**
    * The cursor must already be positioned on a row of the tasks table; only ids, dates, type and
    * result are restored here, so per-run state such as progress, step and the cancelled flag
    * starts from defaults.
    */
   protected Task(TaskManager taskManager, final Cursor data) {
      mTaskManager = taskManager;

      mID = data.getLong(data.getColumnIndex("task_id"));
      mCreatedDate = readDate(data, "created_at");

      mType = data.getInt(data.getColumnIndex("task_type"));

      mLastRun = readDate(data, "last_run_at");
      mFinishDate = readDate(data, "finished_at");

      // map the stored result code back to a task status
      int result = data.getInt(data.getColumnIndex("result"));
      // Codes not listed leave mStatus at its default 0 (NONE). For example 4 gives SUCCEEDED, 2
      // gives FAILED, and both 0 and 3 give NONE.
      switch (result) {
         case 0: {

            mStatus = TASK_STATUS_NONE;
            break;
         }

         case 4: {

            mStatus = TASK_STATUS_SUCCEEDED;
            break;
         }

         case 2: {

            mStatus = TASK_STATUS_FAILED;
            break;
         }

         case 3: {

            mStatus = TASK_STATUS_NONE;
            break;
         }
      }
   }

   // -------------------------------------------------------------------------------------------
   // OBJECT TYPES AND DATABASE I/O
   // -------------------------------------------------------------------------------------------

   private Date readDate(Cursor data, String columnName) {
      // Dates are stored as epoch milliseconds, and a NULL column becomes null rather than a Date
      // at epoch zero.
      int columnIndex = data.getColumnIndex(columnName);
      if (data.isNull(columnIndex))
         return null;
      else
         return new Date((data.getLong(columnIndex)));
   }

   public abstract int getType();

   public abstract String getEntityId();

   public abstract ID getLocationId();

   public abstract boolean isValidLocalDevice(LocalDevice localDevice);

   public abstract long getTimeout();

   public abstract long getRetryPause();

   public abstract long getRerunPause();

   public int getPriority() {
      return TASK_PRIORITY_LOW;
   }

   public boolean isPermanent() {
      return true;
   }

   /**
    * Works out when this task should next run, based on its validity,
    * status, timeout and retry pause.
    */
   public TaskRuntime getRuntime(boolean newTask) {

      // Validity is checked first, so an INVALID or UNNECESSARY task gets never whatever its
      // status or timing.
      switch (getValidity()) {
         case TASK_VALIDITY_INVALID:
         case TASK_VALIDITY_UNNECESSARY: {
            L.d("invalid or unnecesary task; runtime never");
            return TaskRuntime.never;
         }
      }

      // Copying the fields under one read lock lets the rest of the method decide from a
      // consistent snapshot without holding the lock.
      _lock.readLock().lock();
      boolean timedOut = mTimedOut;
      int status = mStatus;
      Date finishDate = mFinishDate;
      Date timeoutStartDate = mTimeoutStartDate;
      Date lastRun = mLastRun;
      Date pendedDate = mPendedDate;
      _lock.readLock().unlock();

      Date now = new Date();
      // Timeout and retry pause are in seconds, hence the factor 1000. With a finish time of
      // 1,000,000 ms and a retry pause of 60, the next run is at 1,060,000 ms: a future runtime
      // before then, an immediate run after.
      if (timedOut) {
         if (getRetryPause() == 0) {
            L.d("timed out, no retry; runtime never");
            return TaskRuntime.never;
         } else {
            Date date = new Date(finishDate.getTime() + getRetryPause() * 1000);
            if (date.after(now))
               return TaskRuntime.future(date);
            else
               return TaskRuntime.nowWithTimeout(getTimeout());
         }
      }

      {
         switch (status) {
            case TASK_STATUS_NONE: {
               return TaskRuntime.nowWithTimeout(getTimeout());
            }
            case TASK_STATUS_EXECUTING:
            case TASK_STATUS_WAITING_FOR_DEVICE: {
               // With the window starting at 1,000,000 ms and a timeout of 120 s, the deadline is
               // 1,120,000 ms; once now is past it, the task is treated as timed out.
               Date timeout = new Date((timeoutStartDate != null ? timeoutStartDate : lastRun).getTime() + getTimeout() * 1000);
               if (timeout.before(now)) {
                  L.i("Task %s timed out", this.toString());
                  _lock.writeLock().lock();
                  // The timeout is recorded, as the finish date, so that later calls take the
                  // timedOut branch above and wait out the retry pause from it.
                  mTimedOut = true;
                  mFinishDate = now;
                  _lock.writeLock().unlock();
                  if (getRetryPause() == 0) {
                     L.d("timed out, no retry; runtime never");
                     return TaskRuntime.never;
                  }
                  // Having just timed out, the task waits a full retry pause counted from now.
                  return TaskRuntime.future(new Date(now.getTime() + getRetryPause() * 1000));
               } else {
                  return TaskRuntime.nowWithTimeout(getTimeout());
               }
            }
            // A failed task follows the same retry rule as a timed-out one, counted from its
            // finish date; a pause of zero means it never runs again.
            case TASK_STATUS_FAILED: {
               if (getRetryPause() == 0) {
                  L.d("failed, no retry; runtime never");
                  return TaskRuntime.never;
               } else {
                  Date date = new Date(finishDate.getTime() + getRetryPause() * 1000);
                  if (date.before(now))
                     return TaskRuntime.nowWithTimeout(getTimeout());
                  else
                     return TaskRuntime.future(date);
               }
            }

            case TASK_STATUS_SUCCEEDED: {

               L.d("succeeded; runtime never");
               return TaskRuntime.never;
            }
            case TASK_STATUS_PENDED: {
               // The pended date is returned as it is, whether or not it has already passed.
               return TaskRuntime.future(pendedDate);
            }

            default:
               return TaskRuntime.nowWithTimeout(getTimeout());
         }
      }
   }

   /**
    * A predecessor that has not succeeded blocks this task for good. Otherwise this task is pended
    * until the predecessor's finish plus this task's own retry pause, and getRuntime then returns
    * that date unless validity or a recorded timeout decides first.
    */
   public TaskRuntime initialRuntime(Task predecessor, boolean newTask) {
      // if the task should be delayed on the basis
      // of the predecessor, update runtime accordingly.

      if (predecessor != null) {
         // check previous status, retry pause, etc
         if (predecessor.getStatus() != TASK_STATUS_SUCCEEDED)
            return TaskRuntime.never;
         Date finishTime = predecessor.getFinishDate();
         // delayUntil overwrites this task's status with PENDED, whatever it was before.
         delayUntil(new Date(finishTime.getTime() + getRetryPause() * 1000));
      }
      return getRuntime(newTask);
   }

   public int getStatus() {
      _lock.readLock().lock();
      int status = mStatus;
      _lock.readLock().unlock();
      return status;
   }

   protected void setStatus(int status) {
      _lock.writeLock().lock();
      mStatus = status;
      _lock.writeLock().unlock();
   }

   public boolean isExecuting() {
      _lock.readLock().lock();
      boolean executing = mStatus == TASK_STATUS_EXECUTING;
      _lock.readLock().unlock();
      return executing;
   }

   public boolean isTimedOut() {
      _lock.readLock().lock();
      boolean timedOut = mTimedOut;
      _lock.readLock().unlock();
      return timedOut;
   }

   public boolean isCancelled() {
      _lock.readLock().lock();
      boolean cancelled = mCancelled;
      _lock.readLock().unlock();
      return cancelled;
   }

   public Date getLastRun() {
      _lock.readLock().lock();
      Date ret = mLastRun;
      _lock.readLock().unlock();
      return ret;
   }

   public Date getFinishDate() {
      _lock.readLock().lock();
      Date ret = mFinishDate;
      _lock.readLock().unlock();
      return ret;
   }

   public Date getCreatedDate() {
      return mCreatedDate;
   }

   public TaskResult getResult() {
      _lock.readLock().lock();
      TaskResult ret = mResult;
      _lock.readLock().unlock();
      return ret;
   }

   /**
    * The PENDED status and its date last until onStart resets the status to NONE and the pended
    * date to null.
    */
   public void delayUntil(Date date) {
      _lock.writeLock().lock();
      mStatus = TASK_STATUS_PENDED;
      mPendedDate = date;
      _lock.writeLock().unlock();
   }

   /**
    * Measured from the last run, or from creation when the task never ran, up to the finish, or up
    * to now when unfinished. For example a last run at 5,000 ms and a finish at 8,000 ms give
    * 3,000 ms.
    */
   public long getElapsed() {
      _lock.readLock().lock();
      Date finish = mFinishDate;
      Date last = mLastRun;
      _lock.readLock().unlock();

      if (finish == null)
         finish = new Date();
      if (last != null)
         return finish.getTime() - last.getTime();
      else
         return finish.getTime() - mCreatedDate.getTime();
   }

   /**
    * Per-run state is reset under the write lock and the manager is told afterwards, outside it.
    * The timeout window starts at the same instant as the last run.
    */
   protected void onStart() {

      L.i("Task.onStart: %s", this.toString());
      _lock.writeLock().lock();
      mStep = "starting";
      mCancelled = false;
      mTimedOut = false;
      mProgress = 0;
      mStatus = TASK_STATUS_NONE;
      mPendedDate = null;
      mLastRun = new Date();
      mTimeoutStartDate = mLastRun;
      mResult = null;
      _lock.writeLock().unlock();

      mTaskManager.onTaskStarted(this);
   }

   /**
    * A subclass can override getValidity to prevent the task from
    * ever executing (TASK_VALIDITY_INVALID),
    * or to mark that it should not execute at this time (TASK_VALIDITY_UNNECESSARY).
    * The validity is checked at execution time (getRuntime).
    */

   public @TaskValidity
   int getValidity() {
      return TASK_VALIDITY_VALID;
   }

   /**
    * Cancels a task by marking it as failed and notifying the TaskManager.
    */
   protected void cancel() {
      L.i("Cancelling task %s", this.toString());
      // The stack trace of a fresh exception records which caller asked for the cancellation.
      L.i("why? %s", Log.getStackTraceString(new Exception()));
      _lock.writeLock().lock();
      // The flag is set before failTask notifies the manager, so by then isCancelled is true and
      // isActive is false; the failure carries error code 1001.
      mCancelled = true;
      _lock.writeLock().unlock();
      failTask(new BunnyException(1001, "cancelled"));
   }

   public boolean mergeTask(Task task) {
      return false;
   }

   public boolean start() {
      return false;
   }

   public boolean isAvailable() {
      return false;
   }

   protected void toJSON(WritableMap json) {
   }

   public boolean isRetryable() {
      return false;
   }

   public boolean isWaitingForDevice() {
      return false;
   }

   public boolean isSingleton() {
      return false;
   }

   protected boolean onConnecting(LocalDevice localDevice) {
      return false;
   }

   protected abstract boolean onConnect(LocalDevice localDevice);

   public boolean hasSameTargetAs(Task task) {
      return false;
   }

   /**
    * Only a FAILED task goes back to NONE, so its next getRuntime runs it at once instead of
    * waiting out the retry pause; any other status is left alone.
    */
   public void retry() {
      _lock.writeLock().lock();
      if (mStatus == TASK_STATUS_FAILED)
         mStatus = TASK_STATUS_NONE;
      _lock.writeLock().unlock();
   }

   /**
    * Moving the window start to now gives an executing task another full getTimeout() seconds
    * before getRuntime marks it timed out.
    */
   public void extendTimeout() {
      _lock.writeLock().lock();
      mTimeoutStartDate = new Date();
      _lock.writeLock().unlock();
   }

   /**
    * By default the callback is still answered, with a null result, so the callback must not be
    * null.
    */
   public void sendMessage(ReadableMap message, Callback callback) {
      L.w("Task sent unexpected message!");
      callback.onSuccess(null);
   }

   /**
    * The progress and step are stored under the lock, and the manager is notified after the lock
    * is released.
    */
   protected void updateProgress(int progress, String step) {
      _lock.writeLock().lock();
      mProgress = progress;
      mStep = step;
      _lock.writeLock().unlock();

      mTaskManager.onTaskUpdated(this);
   }

   @Override
   public String toString() {
      return String.format("Task %d", mID);
   }

   protected void finishTask(JSONSerializer result) {
      finishTask(result, null);
   }

   /**
    * The result and finish date are always replaced, but the manager is notified only on the
    * change into SUCCEEDED, so a second call updates the result silently. startedTask is passed on
    * to onTaskFinished unchanged.
    */
   protected void finishTask(JSONSerializer result, Task startedTask) {
      L.i("Finishing task %s with result %s", this.toString(), result != null ? result.toString() : "<null>");
      boolean finished = true;
      _lock.writeLock().lock();
      TaskResult taskResult = new TaskResult(this, result, null);
      mResult = taskResult;
      mFinishDate = new Date();
      if (mStatus == TASK_STATUS_SUCCEEDED)
         finished = false;
      else
         mStatus = TASK_STATUS_SUCCEEDED;

      _lock.writeLock().unlock();
      if (finished)
         mTaskManager.onTaskFinished(this, taskResult, startedTask);

   }

   /**
    * Mirrors finishTask for FAILED: a repeated failure replaces the result and date without
    * notifying the manager, while a succeeded task that then fails moves to FAILED and is
    * reported.
    */
   protected void failTask(BunnyException exception) {
      if (exception != null)
         L.i("Failing task %s with exception %s", this.toString(), exception.toString());
      else
         L.i("Failing task %s with null exception", this.toString());

      boolean finished = true;
      _lock.writeLock().lock();
      TaskResult taskResult = new TaskResult(this, null, exception);
      mResult = taskResult;
      mFinishDate = new Date();
      if (mStatus == TASK_STATUS_FAILED)
         finished = false;
      else
         mStatus = TASK_STATUS_FAILED;

      _lock.writeLock().unlock();
      if (finished)
         mTaskManager.onTaskFinished(this, taskResult, null);
   }

   /**
    * mark the task as complete and obsolete.
    */

   protected void markObsolete() {
      L.i("Obsoleting task %s", this.toString());
      _lock.writeLock().lock();
      mCancelled = true;
      _lock.writeLock().unlock();
      // Finishing with a null result leaves the task SUCCEEDED with no error, so save stores
      // result code 4 and isStale reports it after 50 minutes.
      finishTask(null);
   }

   public boolean canRerun() {
      return false;
   }

   /**
    * Only an EXECUTING or WAITING_FOR_DEVICE task that has not been cancelled counts as active.
    */
   public boolean isActive() {
      _lock.readLock().lock();
      boolean active = false;
      if (!mCancelled) {
         switch (mStatus) {

            case TASK_STATUS_EXECUTING:
            case TASK_STATUS_WAITING_FOR_DEVICE:
               active = true;
               break;
            default:
               active = false;
         }
      }

      _lock.readLock().unlock();

      return active;

   }

   /**
    * Failed tasks go stale 100 minutes (6,000,000 ms) after finishing, and succeeded ones after 50
    * minutes (3,000,000 ms). Unfinished tasks and any other status are never stale.
    */
   public boolean isStale() {
      _lock.readLock().lock();
      Date finish = mFinishDate;
      int status = mStatus;
      _lock.readLock().unlock();
      if (finish == null)
         return false;

      Date now = new Date();

      switch (status) {

         case Task.TASK_STATUS_FAILED: {
            if (now.getTime() - finish.getTime() > 100 * 60 * 1000)
               return true;
            break;
         }

         case Task.TASK_STATUS_SUCCEEDED: {
            if (now.getTime() - finish.getTime() > 50 * 60 * 1000)
               return true;
            break;
         }
      }

      return false;
   }

   /**
    * The default is an empty map; save stores this map as the properties column.
    */
   public WritableMap toDBJSON() {
      WritableMap json = new WritableNativeMap();
      return json;
   }

   public WritableMap toJSON() {
      WritableMap json = new WritableNativeMap();
      // These overridable flags are read before the read lock is taken; all fields below are then
      // read under one lock hold, so the map is a consistent snapshot.
      boolean available = isAvailable();
      boolean retryable = isRetryable();

      _lock.readLock().lock();
      // The id is written as a string of the long value; error holds the exception's map when the
      // result carries one and is otherwise an explicit null.
      json.putString("id", Long.toString(mID));
      json.putInt("type", mType);
      json.putInt("status", mStatus);

      json.putInt("progress", mProgress);
      json.putBoolean("available", available);
      json.putBoolean("retryable", retryable);
      json.putBoolean("canceled", mCancelled);
      JSON.writeString("step", mStep, json);

      JSON.writeDate("createDate", mCreatedDate, json);
      JSON.writeDate("lastRun", mLastRun, json);
      JSON.writeDate("finishDate", mFinishDate, json);

      if (mResult != null && mResult.exception != null) {

         json.putMap("error", mResult.exception.toJSON());
      } else {
         json.putNull("error");
      }

      JSON.writeDate("pendedDate", mPendedDate, json);

      _lock.readLock().unlock();

      return json;
   }

   public void save(SQLiteDatabase db) {
      int result;

      // These overridable values are collected before the lock is taken.
      String entityId = getEntityId();
      WritableMap json = toDBJSON();
      ID locationId = getLocationId();

      int validity = getValidity();
      // The write lock is used for a new task because the insert assigns mID; an update only reads
      // fields, so the read lock is enough.
      Lock lock = mID == 0 ? _lock.writeLock() : _lock.readLock();
      lock.lock();

      try {
         // result code stored in the database
         switch (validity) {
            case TASK_VALIDITY_VALID: {
               switch (mStatus) {
                  case TASK_STATUS_FAILED: {
                     result = 3;
                     break;
                  }

                  case TASK_STATUS_SUCCEEDED: {
                     result = 4;
                     break;
                  }

                  default: {
                     result = 0;
                     break;
                  }
               }
               break;
            }

            case TASK_VALIDITY_UNNECESSARY: {
               result = 4;
               break;
            }

            case TASK_VALIDITY_INVALID: {
               result = 2;
               break;
            }

            default: {
               result = 0;
               break;
            }
         }
         long id = mID;

         ContentValues values = new ContentValues();

         values.put("created_at", mCreatedDate.getTime());

         if (entityId != null)
            values.put("entity_id", entityId);
         if (json != null)
            values.put("properties", json.toString());
         // Error columns are only written when the result carries an exception; otherwise an
         // update leaves the stored values as they were.
         if (mResult != null && mResult.exception != null) {
            values.put("error_code", mResult.exception.getErrorCode());
            values.put("error_message", mResult.exception.getErrorMsg());
         }
         values.put("run_count", mRunCount);
         values.put("result", result);

         if (json != null) {
            values.put("properties", json.toString());
         }

         // On insert, updated_at is the creation time, and task_type and location_id are written
         // only here. A null location is stored as an empty string.
         if (id == 0) {
            values.put("updated_at", mCreatedDate.getTime());
            TaskDatabaseHelper.put(values, "last_run_at", mLastRun);
            TaskDatabaseHelper.put(values, "finished_at", mFinishDate);
            values.put("task_type", mType);

            if (locationId != null)
               values.put("location_id", locationId.toString());
            else
               values.put("location_id", "");

            mID = db.insert("tasks", null, values);
            return;
         }

         // On update, updated_at takes the last run date, and the row is matched by task_id.
         TaskDatabaseHelper.put(values, "updated_at", mLastRun);
         TaskDatabaseHelper.put(values, "last_run_at", mLastRun);
         TaskDatabaseHelper.put(values, "finished_at", mFinishDate);
         db.update("tasks", values, "task_id = ?",
                 new String[]{Long.toString(mID)});
      } catch (Throwable t) {
         // Failures are logged rather than rethrown, and the finally block releases whichever lock
         // was taken.
         L.e(t, "error saving task");
      } finally {
         lock.unlock();
      }

   }
}
