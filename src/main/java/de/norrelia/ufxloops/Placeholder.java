/*
 * Empty public class with no fields or methods.
 */
package de.norrelia.ufxloops;

public class Placeholder {

}
