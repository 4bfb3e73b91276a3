/*
 * Declares nested role interfaces that views implement so containers can ask, through instanceof,
 * how a view wants its touches handled.
 */
package com.quanolix.app.views;

/**
 * Touch roles that views can declare to their containers.
 */
public interface Interactions {

    /**
     * A view that takes drags itself while editable (a sketch canvas, a resizable header), so a
     * container leaves its gestures alone.
     */
    interface Editable {
        /**
         * True by default, so implementing Editable alone opts a view out.
         */
        default boolean isEditable() {
            return true;
        }

        default boolean isSortable() {
            return false;
        }
    }
}
