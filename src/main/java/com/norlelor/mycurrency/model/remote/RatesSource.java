package com.norlelor.mycurrency.model.remote;

import java.util.Map;

/**
 Represents a source for currency rates
 */

public interface RatesSource
{

  /**
   Returns a map of currency rates.

   @return a map of rates, or null on error
   */
  Map<String, Double> getRates();

} // interface
