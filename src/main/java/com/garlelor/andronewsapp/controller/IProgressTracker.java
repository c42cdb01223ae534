package com.garlelor.andronewsapp.controller;

/**
 * The Interface IProgressTracker.
 */
public interface IProgressTracker {
	
	/**
	 * Callback when loading ends.
	 */
	public void onComplete();
	
	/**
	 * Callback on loading progress.
	 */
	public void onProgress(String status);
}
