package com.evvivo.architect;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.AbstractQueue;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import unnamed.Lifecycle;

/**
 * JS bridge named "PlatformBridge". Sync calls go to native once the worker is idle and the queue
 * is empty, while async calls are queued and sent in batches by the worker thread.
 */
class PlatformBridge extends ArchitectInterface implements Lifecycle {

    final static String JS_NAME = "PlatformBridge";

    // Worker thread that batches asynchronous calls coming from js
    private final JsWorkerThread worker;

    // Native calls implemented in platform specific code
    @JavascriptInterface
    public native String callSyncImpl(String message);

    @JavascriptInterface
    public native void callAsyncImpl(String message);

    public PlatformBridge(Context context) {
        super(context);
        worker = new JsWorkerThread("JsWorker");
        worker.start();
    }

    /**
     * Public interface and wrapper for the synchronous JS call
     * @param data message from js
     * @return the return value of the call (to be returned to js)
     */
    @JavascriptInterface
    public String callSync(String data) {
        return worker.callSync(data);
    }

    /**
     * Public interface and wrapper for the asynchronous JS call
     * @param data message from js
     */
    @JavascriptInterface
    public void callAsync(String data) {
        worker.enqueue(data);
    }

    @Override
    @JavascriptInterface
    public void destroy() {
        // The worker exits at its next wait, or at its next loop check if it is sending.
        worker.interrupt();
    }

    @Override
    @JavascriptInterface
    public void resume() {}

    @Override
    @JavascriptInterface
    public void pause() {}

    @Override
    String getJSName() {
        return JS_NAME;
    }

    /** Thread that batches queued asynchronous messages into a single native call */
    final class JsWorkerThread extends Thread {

        public JsWorkerThread(String name) {
            super(name);
        }
        private StringBuilder batchBuilder;

        private final AbstractQueue<String> pendingMessages = new ConcurrentLinkedQueue<String>();
        private boolean waiting;
        private boolean stopped;
        private final Object waitLock = new Object();

        @Override
        public void run() {
            waiting = false;
            while(!this.isInterrupted()) {
                try {
                    awaitMessages();
                } catch (InterruptedException e) {
                    break;
                }
                List<String> batchedData = new LinkedList<String>();
                // Capacity of the merged string: 1 for the closing bracket, plus length - 1 for an
                // array message (brackets dropped, delimiter added) or length + 1 otherwise.
                // "[1,2]" plus "x" gives 1 + 4 + 2 = 7, which is the length of "[1,2,x]".
                int batchCapacity = 1;
                while(!pendingMessages.isEmpty()) {
                    String message = pendingMessages.poll();
                    batchedData.add(message);
                    batchCapacity += message.startsWith("[") ? message.length() - 1 : message.length() + 1;
                }
                sendBatch(batchedData, batchCapacity);
            }
            // A stopped worker sends nothing more, so sync calls no longer wait for it.
            synchronized(waitLock) {
                stopped = true;
                waitLock.notifyAll();
            }
        }

        private void sendBatch(List<String> batchedData, int batchCapacity) {
            if (!batchedData.isEmpty()) {
                String callString;
                // A single message is passed through unchanged, even when it is not an array.
                if (batchedData.size() == 1) {
                    callString = batchedData.get(0);
                } else {
                    char bracketDelim = '[';
                    // The builder is reused across batches and reallocated only when it is too
                    // small.
                    if (batchBuilder == null || batchBuilder.capacity() < batchCapacity) {
                        batchBuilder = new StringBuilder(batchCapacity);
                    } else {
                        batchBuilder.setLength(0);
                    }
                    for (String data : batchedData) {
                        if (data.startsWith("[")) {
                            // Array messages are flattened, so their elements join the single
                            // outer array.
                            batchBuilder.append(bracketDelim).append(data.substring(1, data.length() - 1));
                        } else {
                            batchBuilder.append(bracketDelim).append(data);
                        }
                        bracketDelim = ',';
                    }
                    callString = batchBuilder.append(']').toString();
                }
                callAsyncImpl(callString);
            }
        }


        private void awaitMessages() throws InterruptedException {
            // Before blocking, the worker announces it is idle so that a waiting callSync can
            // proceed.
            if(pendingMessages.isEmpty()) {

                synchronized(waitLock) {
                    waiting = true;
                    waitLock.notify();
                }

                synchronized(pendingMessages) {
                    // The check and the wait share the queue's monitor, and enqueue notifies under
                    // that monitor after adding, so a wakeup is not lost.
                    while (pendingMessages.isEmpty()) {
                        pendingMessages.wait();
                    }
                    synchronized(waitLock) {
                        // Cleared before the batch is sent, so a sync call blocks until the worker
                        // is idle again.
                        waiting = false;
                        waitLock.notify();
                    }
                }
            }
        }

        @JavascriptInterface
        public void enqueue(String message) {
            pendingMessages.add(message);
            synchronized(pendingMessages){
                pendingMessages.notify();
            }
        }

        /**
         * Holding waitLock during the native call keeps the worker from clearing waiting, so no
         * batch is sent until the call returns. Interrupts are logged and the wait continues.
         */
        @JavascriptInterface
        public String callSync(String message) {
            synchronized(waitLock) {
                while(!stopped && (!waiting || !pendingMessages.isEmpty())){
                    try {
                        waitLock.wait();
                    } catch (InterruptedException e) {
                        Log.w("PLATFORMBRIDGE", "Interrupted on mutex acquisition while waiting.");
                    }
                }

                // Now call the native method to do the actual messaging
                return callSyncImpl(message);
            }
        }

    }
}
