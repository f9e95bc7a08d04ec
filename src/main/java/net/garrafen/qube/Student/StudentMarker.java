/*
 * An empty interface with no members, usable only as a type tag.
 */
package net.garrafen.qube.Student;

public interface StudentMarker {
}
