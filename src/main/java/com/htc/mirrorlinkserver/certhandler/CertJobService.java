/*
 * Runs the certificate validity job by saving itself and its parameters, broadcasting a start
 * action to AlarmExpiredReceiver and reporting the job as still running; the job ends only when
 * jobDone2 calls jobFinished.
 */
package com.htc.mirrorlinkserver.certhandler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import com.htc.mirrorlinkserver.AlarmExpiredReceiver;

public class CertJobService extends JobService {
	/**
	 * Set when a job starts and cleared in onDestroy, so it holds the live service or null.
	 */
	public static CertJobService instance = null;
	
	private String tag =  "[MirrorLinkServer]" + CertJobService.class.getSimpleName();
	private JobParameters jobParameters = null;
	
	/**
	 * Does nothing until onStartJob has stored parameters; passing false tells the scheduler not
	 * to reschedule the job.
	 */
	public void jobDone2() {
		Log.i(tag, "jobDone()");	
    	if (jobParameters != null) {
    	  Log.i(tag, "Calling jobFinished()");	
          jobFinished(jobParameters, false);
    	}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i(tag, "onDestroy()");
		super.onDestroy();
		instance = null;
	}
	
	@Override
	public boolean onStartJob(JobParameters params) {
		
		int jobId = params.getJobId();
		Log.i(tag, "onStartJob=" + jobId + ", isOverrideDeadlineExpired()=" + params.isOverrideDeadlineExpired());	
	    
		instance = this;
		jobParameters = params;
		
 		// Notify the receiver that the certificate validity job has started
		Intent jobStartedIntent = new Intent(this, AlarmExpiredReceiver.class); 
		jobStartedIntent.setAction("com.htc.HTCMirrorLinkServer.CERT_VALIDITY_START");
	    sendBroadcast(jobStartedIntent);
	    
	    // Job is currently running
		return true;	
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		Log.i(tag, "onStopJob=" + params.getJobId());	
		return true;
	}
}
