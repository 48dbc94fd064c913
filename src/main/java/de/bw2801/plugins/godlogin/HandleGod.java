/*
 * Declares a public class in the plug-in's package with no fields or methods.
 */
package de.bw2801.plugins.godlogin;

public class HandleGod {
}
