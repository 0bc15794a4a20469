/*
 * Unchecked exception with no message; Timer uses it to fail promises for cancelled tasks.
 */
package com.melvarix.common.concurrent;

public class CancelledException extends RuntimeException
{
}
