/*
 * Holds eight public static int status codes, 820 through 827, each field named after the value it
 * starts with.
 */
package com.htc.mirrorlinkserver.audioservice;

public class AudioErrorCodes {
	public static int statusCode820 = 820;

	public static int statusCode821 = 821;

	public static int statusCode822 = 822;

	public static int statusCode823 = 823;

	public static int statusCode824 = 824;

	public static int statusCode825 = 825;

	public static int statusCode826 = 826;

	public static int statusCode827 = 827;
}
