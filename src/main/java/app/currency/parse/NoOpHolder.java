/*
 * Declares an empty package-private class with no fields or methods.
 */
package app.currency.parse;

class NoOpHolder {
}
