/*
 * Prints the thread and the exception to standard output, then the stack trace to standard error;
 * it does not rethrow.
 */
package net.galnorex.gwl.app.barcode;

/**
 * 未捕获异常的线程处理器
 */
public final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringBuilder sb = new StringBuilder()
                .append(t)
                .append(" throws exception: ")
                .append(e);
        System.out.println(sb);
        e.printStackTrace();
    }
}
