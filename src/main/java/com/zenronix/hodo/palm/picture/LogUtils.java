/*
 * Static helpers that forward messages to android.util.Log. The v, d, i, w, e and wtf methods are
 * gated by the constants debugMode and DEBUG_LEVEL, which as set let every call through. The
 * Object overloads take their tag from the caller's class name, read from stack frame 2, and log
 * "obj == null" for a null message. The print family appends the caller's class, method, file and
 * line from callMethodAndLine, and printMyLog uses the fixed tag "MYLOG".
 */
package com.zenronix.hodo.palm.picture;

import android.util.Log;

public class LogUtils {

	/**
	 * Throws even when reached through reflection, so the class is only used through its static
	 * methods.
	 */
	private LogUtils() {
		/** cannot be instantiated **/
		throw new Error("Do not need instantiate!");
	}

	public final static boolean DEBUG_SYSOUT = false;
	/**
	 * Both gates are compile-time constants; DEBUG_LEVEL 0 satisfies every "<= 0" test, so only
	 * debugMode decides.
	 */
	public final static boolean debugMode = true;
	public final static int DEBUG_LEVEL = 0;

	/**
	 * Must be called directly from the code being logged, since getClassName reads a fixed stack
	 * depth; any wrapper method would become the tag instead.
	 */
	public static void v(Object msg) {
		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.v(getClassName(), msg != null ? msg.toString() : "obj == null");
		}
	}

	public static void d(Object msg) {

		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.d(getClassName(), msg != null ? msg.toString() : "obj == null");
		}

	}

	public static void i(Object msg) {

		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.i(getClassName(), msg != null ? msg.toString() : "obj == null");
		}
	}

	public static void w(Object msg) {
		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.w(getClassName(), msg != null ? msg.toString() : "obj == null");
		}
	}

	public static void e(Object msg) {
		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.e(getClassName(), msg != null ? msg.toString() : "obj == null");
		}
	}

	public static void wtf(Object msg) {

		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.wtf(getClassName(), msg != null ? msg.toString() : "obj == null");
		}
	}

	public static void v(String tag, String msg) {
		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {

		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (debugMode && DEBUG_LEVEL <= 0) {
			Log.e(tag, msg);
		}
	}

	public static void wtf(String tag, String msg) {
		if (debugMode && DEBUG_LEVEL <= 0) {

			Log.wtf(tag, msg);
		}
	}

	/**
	 * Description:打印方法和行号信息
	 */
	public static void print() {
		// Not behind debugMode, unlike the level methods above; print, printError and
		// printCallHierarchy always log.
		Log.v(getClassName(), callMethodAndLine());
	}

	/**
	 * Description:打印包含方法和行号信息的日志信息
	 */
	public static void print(Object msg) {
		String tag = getClassName();
		String method = callMethodAndLine();
		// msg is rebound to a String in both branches, which makes the cast below valid; a null
		// message still logs the call site after the "##" marker.
		msg = msg == null ? " ##                 ----    " + method : msg.toString()
				+ "                    ----    " + method;
		Log.d(tag, (String) msg);
	}

	/**
	 * Description:打印错误日志信息
	 */
	public static void printError(Object msg) {
		String tag = getClassName();
		String method = callMethodAndLine();
		msg = msg == null ? " ##                     ----    " + method : msg.toString()
				+ "                    ----    " + method;
		Log.e(tag, (String) msg);
	}

	/**
	 * Description:打印方法和行号信息
	 */
	public static void printCallHierarchy() {
		Log.v(getClassName(), callMethodAndLine() + getCallHierarchy());
	}

	public static void printMyLog(Object msg) {

		String method = callMethodAndLine();
		msg = msg == null ? " ##                 ----    " + method : msg.toString()
				+ "                    ----    " + method;
		// Only debugMode gates this method; DEBUG_LEVEL is not checked.
		if (debugMode) {
			Log.d("MYLOG", (String) msg);
		}
	}

	private static String getCallHierarchy() {
		String result = "";
		// Frame 0 is this method and frame 1 is printCallHierarchy, so starting at 2 lists the
		// caller and every frame above it.
		StackTraceElement[] trace = (new Exception()).getStackTrace();
		for (int i = 2; i < trace.length; i++) {
			result += "\r\t" + trace[i].getClassName()
					+ trace[i].getMethodName() + "():"
					+ trace[i].getLineNumber();
		}
		return result;
	}

	/**
	 * Description:获取日志的类名
	 */
	private static String getClassName() {
		String result = "";
		// Frame 0 is getClassName, frame 1 is the LogUtils method that called it, and frame 2 is
		// that method's caller, whose class becomes the tag.
		StackTraceElement thisMethodStack = (new Exception()).getStackTrace()[2];
		result = thisMethodStack.getClassName();
		return result;
	}

	/**
	 * Description:获取方法和行号
	 */

	private static String callMethodAndLine() {
		String result = "at ";
		StackTraceElement thisMethodStack = (new Exception()).getStackTrace()[2];
		result += thisMethodStack.getClassName();
		result += thisMethodStack.getMethodName();
		result += "(" + thisMethodStack.getFileName();
		result += ":" + thisMethodStack.getLineNumber() + ")  ";
		return result;
	}

}
