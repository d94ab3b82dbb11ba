/*
 * Concrete converter activity; it adds nothing, so all its behaviour comes from MainActivityBase.
 */
package com.norlelor.mycurrency.activities;

public class MainActivity extends MainActivityBase {


}
