package com.norlelor.mycurrency.model.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A single rate sample. It is parcelled as the rate followed by the timestamp's epoch
 * milliseconds.
 */
public class ChartDataPoint implements Parcelable
{
  public static final Parcelable.Creator<ChartDataPoint> CREATOR = new ChartDataPointCreator();

  public final double rate;
  public final Calendar timestamp;

  public ChartDataPoint(double rate,
                        Calendar timestamp)
  {
    this.rate      = rate;
    this.timestamp = timestamp;
  } // - -

  /**
   * Reads in the same order writeToParcel writes. Only the instant survives, so the rebuilt
   * calendar takes the reading process's default time zone and locale.
   */
  ChartDataPoint(Parcel parcel)
  {
    rate = parcel.readDouble();

    timestamp = new GregorianCalendar();
    timestamp.setTimeInMillis(parcel.readLong());
  } // - -


  /**
   Describe the kinds of special objects contained in this Parcelable
   instance's marshaled representation. For example, if the object will
   include a file descriptor in the output of {@link #writeToParcel(android.os.Parcel, int)}, the return value of this method must include the
   {@link #CONTENTS_FILE_DESCRIPTOR} bit.

   @return a bitmask indicating the set of special object types marshalled
   by the Parcelable.
   */
  @Override
  public int describeContents()
  {
    return 0;
  } // - -


  /**
   Flatten this object in to a Parcel.

   @param out   The Parcel in which the object should be written.
   @param flags Additional flags about how the object should be written.
                May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
   */
  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeDouble(rate);
    // A null timestamp throws NullPointerException here.
    out.writeLong(timestamp.getTimeInMillis());
  } // - -

} // class
