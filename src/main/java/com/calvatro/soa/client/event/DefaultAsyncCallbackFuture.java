/*
 * Collects the results of asynchronous calls per calling thread, so one shared singleton serves
 * many threads. The calling thread counts each request with incInvokeCount. Callbacks on other
 * threads pass that calling thread to onComplete or onFailed, which store the result or exception
 * under the method name and decrement the count. When the count reaches zero and the thread has
 * registered as waiting in get, the callback interrupts it, ending its wait. get then returns the
 * thread's result map and removes its entries.
 */
package com.calvatro.soa.client.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAsyncCallbackFuture implements ASyncCallbackFuture {

    private static Logger logger = LoggerFactory.getLogger(DefaultAsyncCallbackFuture.class);


    /**
     * Per calling thread, false once any call has failed; no entry means no failure recorded.
     */
    private Map<Thread, Boolean> threadFlagMap = new ConcurrentHashMap<Thread, Boolean>();
    /**
     * Threads currently inside get; only these are interrupted when their last call finishes.
     */
    private Map<Thread, Boolean> threadWaitingMap = new ConcurrentHashMap<Thread, Boolean>();
    /**
     * Number of calls still pending per calling thread.
     */
    private Map<Thread, AtomicInteger> asyncInvokeSizeMap = new ConcurrentHashMap<Thread, AtomicInteger>();
    /**
     * Results keyed by method name, so two pending calls with the same name keep only the later
     * value.
     */
    private Map<Thread, ConcurrentHashMap<String, Object>> threadResultMap = new ConcurrentHashMap<Thread, ConcurrentHashMap<String, Object>>();


    private static DefaultAsyncCallbackFuture callbackFuture;

    private DefaultAsyncCallbackFuture() {

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized DefaultAsyncCallbackFuture getInstance() {
        if (callbackFuture == null) {
            callbackFuture = new DefaultAsyncCallbackFuture();
        }
        return callbackFuture;
    }


    public void onComplete(Thread tomcatThread, String methodName, Object object) {
        Map<String, Object> results = threadResultMap.get(tomcatThread);
        // A missing map means the thread has already cleaned up, so the result is dropped.
        if (results != null) {
            results.put(methodName, object);
        } else {
            logger.warn("not found callback for async method {},maybe is client not care the result and do clean", methodName);
        }

        AtomicInteger invokeSize = asyncInvokeSizeMap.get(tomcatThread);
        if (invokeSize != null) {
            int unFinish = invokeSize.decrementAndGet();
            // Zero marks the last pending call; e.g. two requests give a count of 2, the first
            // callback leaves 1, and the second reaches 0 and wakes the waiting thread.
            if (unFinish <= 0) {
                if (threadWaitingMap.containsKey(tomcatThread)) {
                    tomcatThread.interrupt();
                }
            }
        }
    }


    public void onFailed(Thread tomcatThread, String methodName, Throwable e) {
        // The failure flag is set even when the thread's results were already cleaned.
        threadFlagMap.put(tomcatThread, false);
        Map<String, Object> results = threadResultMap.get(tomcatThread);
        if (results != null) {
            results.put(methodName, e);
        } else {
            logger.warn("not found callback for async method {},maybe is client not care the result and do clean", methodName);
        }

        AtomicInteger invokeSize = asyncInvokeSizeMap.get(tomcatThread);
        if (invokeSize != null) {
            int unFinish = invokeSize.decrementAndGet();
            if (unFinish <= 0) {
                if (threadWaitingMap.containsKey(tomcatThread)) {
                    tomcatThread.interrupt();
                }
            }
        }
    }

    @Override
    public Map<String, Object> get() {
        // Registering as waiting lets a callback interrupt this thread. The InterruptedException
        // is swallowed as the normal wake-up signal. Registered before the pending count is read,
        // so a last callback between the two still interrupts the wait; with nothing pending no
        // wait starts.
        threadWaitingMap.put(Thread.currentThread(), true);
        if (pending()) {
            synchronized (this) {
                try {
                    // Ends through the interrupt sent by the last callback, as the callbacks here
                    // issue no notify; an interrupt that arrived before the wait makes it throw at
                    // once.
                    this.wait();
                } catch (InterruptedException e) {

                }
            }
        }
        Map<String, Object> resultCollection = threadResultMap.get(Thread.currentThread());
        // Clean runs after reading, so the returned map is detached and the per-thread entries are
        // removed; the success flag stays for isSuccess until the next batch or clean().
        cleanKeepingSuccess();
        return resultCollection;
    }

    @Override
    public Map<String, Object> get(long timeout) {
        threadWaitingMap.put(Thread.currentThread(), true);
        if (pending()) {
            synchronized (this) {
                try {
                    // Returns after timeout milliseconds even with calls still pending, giving
                    // whatever results have arrived; a timeout of 0 waits without limit, like
                    // get().
                    this.wait(timeout);
                } catch (InterruptedException e) {

                }
            }
        }
        Map<String, Object> resultCollection = threadResultMap.get(Thread.currentThread());
        cleanKeepingSuccess();
        return resultCollection;
    }

    private boolean pending() {
        AtomicInteger invokeSize = asyncInvokeSizeMap.get(Thread.currentThread());
        // No count entry, as before any request or after clean, counts as nothing pending.
        return invokeSize != null && invokeSize.get() > 0;
    }

    /**
     * Clears the thread's entries but restores its success flag, so isSuccess can still be asked
     * after get.
     */
    private void cleanKeepingSuccess() {
        Boolean success = threadFlagMap.get(Thread.currentThread());
        clean();
        if (success != null) {
            threadFlagMap.put(Thread.currentThread(), success);
        }
    }

    @Override
    public boolean isSuccess() {
        // True unless a failure was recorded; onComplete never stores true, so a thread with no
        // calls also reads as successful.
        if (threadFlagMap.containsKey(Thread.currentThread()) && !threadFlagMap.get(Thread.currentThread())) {
            return false;
        }
        return true;
    }

    @Override
    public void clean() {
        // Removing the waiting mark and counters means later callbacks for this thread neither
        // store results nor interrupt it.
        threadFlagMap.remove(Thread.currentThread());
        asyncInvokeSizeMap.remove(Thread.currentThread());
        threadResultMap.remove(Thread.currentThread());
        threadWaitingMap.remove(Thread.currentThread());
    }

    /**
     * Called by the calling thread per async request. It creates the result map and counts pending
     * calls, starting at 1; the first request of a batch drops the previous batch's success flag.
     */
    protected void incInvokeCount() {
        Thread execThread = Thread.currentThread();
        if (!threadResultMap.containsKey(execThread)) {
            threadResultMap.put(execThread, new ConcurrentHashMap<String, Object>());
            threadFlagMap.remove(execThread);
        }

        if (!asyncInvokeSizeMap.containsKey(execThread)) {
            asyncInvokeSizeMap.put(execThread, new AtomicInteger(1));
        } else {
            asyncInvokeSizeMap.get(execThread).incrementAndGet();
        }
    }

}
