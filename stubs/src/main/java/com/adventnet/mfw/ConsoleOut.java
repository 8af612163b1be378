/*
 * Stand-in for the server framework's ConsoleOut: prints to standard out.
 */
package com.adventnet.mfw;

public class ConsoleOut {

	public static void println(String msg) {
		System.out.println(msg);
	}

	public static void print(String msg) {
		System.out.print(msg);
	}
}
