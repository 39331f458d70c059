/*
 * Turns a plain function into one that runs on a scheduler and yields an Observable2 of its
 * result. Each call of the returned function creates a worker, schedules a single task and
 * immediately returns an AsyncSubject. The task calls func, releases the worker, and then either
 * emits the result and completes, or reports the error.
 */
package rx.internal.operators;

import reactive.Observable2;
import reactive.Scheduler;
import reactive.functions.Action0;
import reactive.functions.Func1;
import reactive.subjects.AsyncSubject;

public final class SubscribeOnSingle {
    public static <T1, R> Func1<T1, Observable2<R>> subscribeOn(final Func1<? super T1, ? extends R> func, final Scheduler scheduler) {
        return new Func1() {
            @Override
            public Object call(Object obj) {
                // The raw Func1 entry point casts its argument unchecked and forwards it to apply.
                return apply((T1) obj);
            }

            // Runs the function on a scheduler worker and emits its result through the returned subject
            public Observable2<R> apply(final T1 arg) {
                // The subject is returned before the task has necessarily run, so callers receive
                // the result only through it.
                final AsyncSubject<R> subject = AsyncSubject.create();
                final Scheduler.Worker w = scheduler.createWorker();
                w.schedule(new Action0() {
                    @Override
                    public void call() {
                        R r;
                        try {
                            r = func.call(arg);
                        } catch (Throwable t) {
                            subject.onError(t);
                            return;
                        } finally {
                            // Runs on both the success and the error path, so the worker is always
                            // released before the subject is signaled. If func throws, onError is
                            // called after this unsubscribe.
                            w.unsubscribe();
                        }
                        subject.onNext(r);
                        subject.onCompleted();
                    }
                });
                return subject;
            }
        };
    }
}
