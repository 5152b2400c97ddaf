package com.lordalia;

import java.util.Map;

/**
 * A new server, customer id or device id makes NixSettings clear the job tables (the inbox
 * included) and the data-usage policy on a thread of its own; tests wait for it before they start.
 */
public final class ConsoleReset {

    private ConsoleReset() {
    }

    public static void await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && running()) {
            Thread.sleep(20);
        }
    }

    /** A reset thread at work, or a thread just started that has not reached its task yet. */
    private static boolean running() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            ThreadGroup group = thread.getKey().getThreadGroup();
            boolean starting = stack.length == 0 ? group != null && !"system".equals(group.getName())
                    : stack.length == 1 && "java.lang.Thread".equals(stack[0].getClassName());
            if (starting && thread.getKey() != Thread.currentThread()) {
                return true;
            }
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(NixSettings.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }
}
