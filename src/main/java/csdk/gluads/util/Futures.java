/*
 * Makes futures that are completed by a call rather than by running a task: settable returns an
 * open one, while successful and failed return ones already done.
 */
package csdk.gluads.util;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class Futures {

    /**
     * A future completed from outside; the first completion wins.
     */
    public static final class SettableFuture<T> extends FutureTask<T> {
        private SettableFuture() {
            // The callable is only a placeholder, and nothing here runs it.
            super(() -> null);
        }

        /**
         * These overrides widen FutureTask's protected set and setException to public, so any
         * holder can complete the future.
         */
        @Override
        public void set(T value) {
            super.set(value);
        }

        @Override
        public void setException(Throwable throwable) {
            super.setException(throwable);
        }
    }

    public static <T> SettableFuture<T> settable() {
        return new SettableFuture<>();
    }

    public static <T> Future<T> successful(T value) {
        SettableFuture<T> future = settable();
        future.set(value);
        return future;
    }

    public static <T> Future<T> failed(Throwable throwable) {
        SettableFuture<T> future = settable();
        future.setException(throwable);
        return future;
    }
}
