package com.norlelor.mycurrency.model.remote;

/**
 Marker interface implemented by the remote API client.
 */
interface RateSourceMarker { } // interface
