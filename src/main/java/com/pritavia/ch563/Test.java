/*
 * Declares an entry point whose main method does nothing.
 */
package com.pritavia.ch563;

public class Test {

	public static void main(String[] args) {
	}
	
}
