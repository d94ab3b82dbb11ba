package com.norlelor.mycurrency.model.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Supplied through ChartDataPoint.CREATOR, the field the Android runtime looks up when
 * unparcelling. That field has to stay public, static and final for this creator to be found.
 */
final class ChartDataPointCreator implements Parcelable.Creator<ChartDataPoint>
{

  /**
   Create a new instance of the Parcelable class, instantiating it
   from the given Parcel whose data had previously been written by
   {@link Parcelable#writeToParcel Parcelable. writeToParcel().
   <p>The suggested implementation of this method is as follows:</p>
   <pre class="prettyprint">
   public MyParcelable createFromParcel(Parcel in) {
   MyParcelable r = new MyParcelable();
   r.readFromParcel(in);
   return r;
   }

   private MyParcelable(Parcel in) {
   int mData;
   mData = in.readInt();
   }</pre>

   <p>This example uses the private constructor to separate the creation of
   the object and the reading of its properties. Some developers may prefer
   to merge the two to have one constructor doing all the work:</p>

   <pre class="prettyprint">
   public MyParcelable createFromParcel(Parcel in) {
   return new MyParcelable(in);
   }

   private MyParcelable(Parcel in) {
   mData = in.readInt();
   }</pre>

   <p>The example obviously only reads mData, but a real implementation would
   probably need to read several members, including arrays and other well
   known Parcelable objects.</p>

   @param source The Parcel to read the object's data from.
   @return Returns a new instance of the Parcelable class.
   */
  @Override
  public ChartDataPoint createFromParcel(Parcel source)
  {
    // Delegates to the package-private constructor, which reads the rate and then the epoch
    // milliseconds, matching ChartDataPoint.writeToParcel.
    return new ChartDataPoint(source);
  } // - -


  /**
   Create a new array of the Parcelable class.

   @param size Size of the array.
   @return Returns an array of the Parcelable class, with every entry
   initialized to null.
   */
  @Override
  public ChartDataPoint[] newArray(int size)
  {
    // Entries start as null and are filled by the caller.
    return new ChartDataPoint[size];
  } // - -

} // class
