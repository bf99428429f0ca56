/*
 * Stand-in for the host's ExecutorUtil: runs tasks on an executor within a time limit.
 */
package com.vmware.vise.util.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ExecutorUtil {

   /*
    * Runs the tasks on the executor and waits for them up to the timeout; the tasks still running
    * then are cancelled. With throwOnTimeout, a cancelled task makes this throw TimeoutException;
    * without it, its result holds the CancellationException.
    */
   public static <T> List<TaskResult<T>> executeTasks(List<Callable<T>> tasks,
         ExecutorService executor, long timeout, TimeUnit unit, boolean throwOnTimeout)
         throws InterruptedException, TimeoutException {
      List<TaskResult<T>> results = new ArrayList<TaskResult<T>>();
      for (Future<T> future : executor.invokeAll(tasks, timeout, unit)) {
         try {
            results.add(new TaskResult<T>(future.get(), null));
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            results.add(new TaskResult<T>(null,
                  cause instanceof Exception ? (Exception) cause : e));
         } catch (CancellationException e) {
            if (throwOnTimeout) {
               throw new TimeoutException("Tasks did not finish in " + timeout + " " + unit);
            }
            results.add(new TaskResult<T>(null, e));
         }
      }
      return results;
   }

   /**
    * The result of a task, or the exception it threw.
    */
   public static class TaskResult<T> {
      private final T _result;
      private final Exception _exception;

      TaskResult(T result, Exception exception) {
         _result = result;
         _exception = exception;
      }

      public T getResult() {
         return _result;
      }

      public Exception getException() {
         return _exception;
      }
   }
}
