package com.ai.ipu.basic.string;

/**
 * Stand-in for the framework's string helper (outside code): the member this module calls.
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
