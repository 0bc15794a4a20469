/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.melvarix.controller.client;

public class ProtoClientHelper {
}
