/*
 * One static flag shared by the whole process, true in every newly started process.
 */
package com.drarodex.myworktime;

/**
 * Process-wide state. isFirstLaunch is true until the time sheet has shown its startup prompts;
 * MainActivity sets it again when it is destroyed.
 */
public class Global {
	public static boolean isFirstLaunch = true;
}
