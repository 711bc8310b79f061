/*
 * Runs asynchronous jobs one at a time. submit() stores a job as the single waiting one and
 * cancels any job it displaces. If the lane was idle, submit() schedules next() through the timer
 * after the configured delay. next() takes the waiting job and runs its supplier; when the
 * returned future settles, it copies the outcome into the job's own result future and loops until
 * nothing waits, which clears busy. The waiting slot and the busy flag are shared state guarded by
 * the instance lock.
 */
package com.zallara.ui.action;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** A serial queue: at most one job runs, and one job can wait. Only the newest waiting job is kept. */
public final class Lane<T> {

    /**
     * Runs the task at once on the calling thread and ignores the delay.
     */
    public static final Timer NOW = (delay, task) -> task.run();

    @FunctionalInterface
    public interface Timer {
        void after(long delayMs, Runnable task);
    }

    private final Timer timer;
    private final long delay;
    private Job<T> waiting;
    private boolean busy;

    private record Job<T>(Supplier<CompletableFuture<T>> work, CompletableFuture<T> result) {
    }

    public Lane(Timer timer, long delayMs) {
        this.timer = Objects.requireNonNull(timer, "timer");
        // A negative delay is clamped to zero.
        this.delay = Math.max(0L, delayMs);
    }

    public CompletableFuture<T> submit(Supplier<CompletableFuture<T>> work) {
        Job<T> job = new Job<>(Objects.requireNonNull(work, "work"), new CompletableFuture<>());
        final Job<T> replaced;
        final boolean start;
        synchronized (this) {
            replaced = waiting;
            waiting = job;
            // Only the call that turns busy from false to true starts the loop. Later submits only
            // replace the waiting job, which the running loop picks up when it finishes its
            // current job.
            start = !busy;
            busy = true;
        }
        if (replaced != null) {
            // Cancelled outside the lock. The displaced job's work never runs, and its future ends
            // cancelled.
            replaced.result().cancel(false);
        }
        if (start) {
            try {
                timer.after(delay, this::next);
            } catch (RuntimeException refused) {
                // If the timer throws, the loop never started, so refuse() fails the waiting job
                // with that exception and resets busy so later submits can start again.
                refuse(refused);
            }
        }
        return job.result();
    }

    public synchronized boolean busy() {
        return busy;
    }

    private void next() {
        final Job<T> job;
        synchronized (this) {
            job = waiting;
            waiting = null;
            if (job == null) {
                busy = false;
                return;
            }
        }
        CompletableFuture<T> running;
        try {
            // A supplier that throws, or that returns null, is turned into a failed future, so the
            // job still completes and the loop continues.
            running = Objects.requireNonNull(job.work().get(), "work");
        } catch (RuntimeException failure) {
            running = CompletableFuture.failedFuture(failure);
        }
        running.whenComplete((value, error) -> {
            if (error != null) {
                job.result().completeExceptionally(error);
            } else {
                job.result().complete(value);
            }
            // Each completion calls next() again, so jobs drain one after another until next()
            // finds nothing waiting and clears busy.
            next();
        });
    }

    private void refuse(RuntimeException refused) {
        final Job<T> job;
        synchronized (this) {
            job = waiting;
            waiting = null;
            busy = false;
        }
        if (job != null) {
            job.result().completeExceptionally(refused);
        }
    }
}
