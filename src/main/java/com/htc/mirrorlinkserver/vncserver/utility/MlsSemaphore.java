/*
 * Counting semaphore whose permit count never rises above Bound: acquire waits on this object
 * until a permit is free, and release adds one, clamps at Bound and wakes one waiter.
 */
package com.htc.mirrorlinkserver.vncserver.utility;

import com.htc.mirrorlinkserver.net.MlsException;

public class MlsSemaphore {
	private Integer mPermit;
	private Integer mBound;

	@SuppressWarnings("unused")
	private MlsSemaphore(){
		
	}
	
	public MlsSemaphore(int Permit, int Bound) throws MlsException{
		if(0 >= Bound){
			throw new MlsException("Bound Value should be greater than zero");
		}
		else if(0  > Permit){
			throw new MlsException("Permit Value should be equal to or greater than zero");
		}
		else{
			// A starting Permit above Bound is clamped, so (5, 3) starts with 3 permits.
			this.mPermit = Permit > Bound ? Bound : Permit; 
			this.mBound = Bound;
		}
	}
	
	public synchronized void acquire() throws InterruptedException{
		while(mPermit == 0){
			wait();
		}
		synchronized (mPermit) {
			mPermit--;
		}
	}
	
	public int getAvailablePermit(){
		return mPermit;
	}
	
	public synchronized void release(){
		synchronized (mPermit) {
			mPermit++;
			if(mPermit > mBound)
				mPermit = mBound;
		}
		notify();		
	}
}
