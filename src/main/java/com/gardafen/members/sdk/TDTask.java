package com.gardafen.members.sdk;

/** 
 * TDTask class is encapsulating asynchronous work and keeping track of its state (i.e. from beginning to its end or last error)
 */
public final class TDTask {
	/**
	 * Created in the executing state, with the start time taken at construction.
	 */
	private String name = "";
	private boolean isExecuting = true;
	private long startTime;
	private long endTime; 
	private boolean errorStatus = false; // did we encounter any errors?
	private int errorCode;
	private String errorString = "";       // error reason
	private String cancelledReason = ""; // will be set by code if task has been cancelled
	private boolean isCancelled;
	
	public TDTask(String name)
	{
		this.name = name;
		startTime = System.currentTimeMillis();
	}
	
	public boolean isExecuting() { return isExecuting; }
	
	public String getName() { return name; }
	public long getStartTime() { return startTime; }
	public long getEndTime() { return endTime; }
	
	/**
	 * Defaults to code 500 with the text "Error".
	 */
	public void setError()
	{
		setError(500, "Error");
	}
	/**
	 * Marks the task as ended and failed and records when. isCancelled is left unchanged.
	 */
	public void setError(int errorCode, String errorString)
	{
		isExecuting = false;
		errorStatus = true;
		this.errorString = errorString;
		this.errorCode = errorCode;
		endTime = System.currentTimeMillis();
	}
	
	@Override
	public String toString()
	{
		return "Gardafen SDK task: " + name + ", execution status: " + isExecuting;
	}
	
	public void cancel()
	{
		isExecuting = false;
		isCancelled = true;
		endTime = System.currentTimeMillis();
	}
	
	/**
	 * The reason is stored before cancel() stamps the end time.
	 */
	public void cancel(String reason)
	{
		cancelledReason = reason;
		cancel();
	}
	
	public boolean isCancelled() { return isCancelled; }
	
	/**
	 * Ends the task without touching its error or cancel flags, so endTime is overwritten if it
	 * was already set.
	 */
	public void complete()
	{
		isExecuting = false;
		endTime = System.currentTimeMillis();
	}
}
