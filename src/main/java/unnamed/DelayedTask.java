/*
 * Runnable task that, when run, passes itself, timeMillis and its context's scheduler to
 * TimeoutScheduler.schedule and completes with the returned value.
 */
package unnamed;

public final class DelayedTask extends ContextTask implements Runnable {
   public final long timeMillis;

   public DelayedTask(long timeMillis, ApiClient client) {
      super(client.getContext(), client);
      this.timeMillis = timeMillis;
   }

   @Override
   public String describe() {
      // Appends the delay to the parent description, e.g. "(timeMillis=500)" for a 500 ms task.
      return super.describe() + "(timeMillis=" + this.timeMillis + ")";
   }

   @Override
   public void run() {
      this.complete(TimeoutScheduler.schedule(this.timeMillis, ContextHelper.getScheduler(this.getContext()), this));
   }
}
