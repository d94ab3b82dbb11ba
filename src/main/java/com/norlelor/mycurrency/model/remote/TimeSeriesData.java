package com.norlelor.mycurrency.model.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TimeSeriesData implements Parcelable
{
  public static final Parcelable.Creator<TimeSeriesData> CREATOR = new TimeSeriesDataCreator();

  public final double minValue;
  public final double maxValue;
  public final String currencyCode;

  public List<ChartDataPoint> dataPoints;

  /**
   * The parameters take maxValue before minValue, the opposite of the field and parcel order.
   * Capacity only presizes the list, which starts empty.
   */
  public TimeSeriesData(int    capacity,
                        double maxValue,
                        double minValue,
                        String currencyCode)
  {
    this.minValue     = minValue;
    this.maxValue     = maxValue;
    this.currencyCode = currencyCode;

    dataPoints = new ArrayList<>(capacity);
  } // - -

  /**
   * Must read in exactly the order writeToParcel writes: min, max, currency code, then the points.
   * Each point is read back through ChartDataPoint.CREATOR.
   */
  TimeSeriesData(Parcel parcel)
  {
    minValue = parcel.readDouble();
    maxValue = parcel.readDouble();

    currencyCode = parcel.readString();

    dataPoints = new ArrayList<>();
    parcel.readTypedList(dataPoints, ChartDataPoint.CREATOR);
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
    out.writeDouble(minValue);
    out.writeDouble(maxValue);

    out.writeString(currencyCode);

    // Each point is flattened by ChartDataPoint.writeToParcel, so changing that layout changes
    // this one as well.
    out.writeTypedList(dataPoints);
  } // - -

} // class
