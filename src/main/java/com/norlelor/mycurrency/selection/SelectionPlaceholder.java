/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.norlelor.mycurrency.selection;

class SelectionPlaceholder {

}
