// Stand-in for the desktop UI toolkit's DOM event types.
package zalmeno.desktop;

/**
 * DOM event types a Java listener can be attached to.
 */
public enum DOMEvent {
    CLICK
}
