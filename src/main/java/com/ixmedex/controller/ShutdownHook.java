/*
 * Thread subclass whose run simply calls the subclass's onShutdown.
 */
package com.ixmedex.controller;

public abstract class ShutdownHook extends Thread {
	public abstract void onShutdown();
	
	public void run() {
		onShutdown();
	}
}
