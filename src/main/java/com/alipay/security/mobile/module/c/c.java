/*
 * Runs b_2's cleanup on a separate thread and hands any exception to d_2.a.
 */
package com.alipay.security.mobile.module.c;

final class c implements Runnable {
    public final b_2 a;
    
    public c(b_2 cleaner){
    	this.a = cleaner;
    }
    
    @Override
    public final void run() {
        try {
            b_2.a(this.a);
        } catch (Exception e) {
            d_2.a(e);
        }
    }
}
