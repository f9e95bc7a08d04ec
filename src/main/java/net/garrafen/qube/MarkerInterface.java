/*
 * Empty interface with no methods; implementers gain only the type.
 */
package net.garrafen.qube;

public interface MarkerInterface {
}
