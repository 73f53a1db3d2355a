/*
 * Carries progress events from load tasks to one consuming thread. push appends to the list under
 * its lock and wakes waiters. select waits until events exist, then drains them all into a
 * snapshot the caller can iterate without locking.
 */
package com.synetec.rainbow.resource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class Selecter {


	private final long WAIT_TIME = 100;
	
	public Iterator<TransEvent> select(){
		// The wait is timed at 100 ms, so a push that lands between this check and the wait is
		// still seen within 100 ms.
		while(transEvents.isEmpty()){
			synchronized(locker){
				try {
					locker.wait(WAIT_TIME);
				} catch (InterruptedException e) {
					// the caller is stopped: hand back what there is, maybe nothing
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		ArrayList<TransEvent> events = new ArrayList<TransEvent>();
		synchronized (transEvents) {
			events.addAll(transEvents);
			transEvents.clear();
		}
		return events.iterator();
	}
	
	void push(TransEvent event){
		synchronized (transEvents) {
			transEvents.add(event);
		}
		synchronized (locker) {
			locker.notifyAll();
		}
	}
	
	private LinkedList<TransEvent> transEvents = new LinkedList<TransEvent>();
	private Object locker = new Object();
}
