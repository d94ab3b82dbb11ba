package com.norlelor.mycurrency.model.remote;

public interface TimeSeriesSource
{
  /**
   * Both codes are negative so that 0 stays free to mean success.
   */
  int STATUS_REQUEST_ERROR            = -1;
  int STATUS_REQUEST_SYMBOL_NOT_FOUND = -3;

  TimeSeriesData getTimeSeries(String currencyCode,
                               String period);

  /**
   @return One of the constants, as returned by the remote source.

   @see #STATUS_REQUEST_ERROR
   @see #STATUS_REQUEST_SYMBOL_NOT_FOUND
   */
  int getLastStatus();

} // interface
