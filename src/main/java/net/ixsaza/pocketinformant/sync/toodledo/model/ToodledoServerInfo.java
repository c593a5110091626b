/*
 * Declares an empty type with no fields or methods.
 */
package net.ixsaza.pocketinformant.sync.toodledo.model;

public class ToodledoServerInfo { 
}
