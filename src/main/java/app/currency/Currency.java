/*
 * Models one currency: a database id and code that are fixed at construction, plus public mutable
 * fields for the name, the flags, the display order and the exchange rate. Sorting puts the lower
 * displayOrder first and breaks ties by comparing names without regard to case. equals and
 * hashCode both cover the id, code, name, the five flags and displayOrder. Neither of them looks
 * at exchangeRate.
 */
package app.currency;

import lib.core.util.Logger;

public class Currency implements Comparable<Currency> {

  private static final String TAG = Logger.tagFor(Currency.class);

  /**
   * CurrencyListParser builds every parsed currency with -1 here, because its JSON input carries
   * no database id.
   */
  private final long dbId;
  private final String code;

  public String name;
  public boolean isMetal = false;
  public boolean isObsolete = false;
  public boolean isVirtual = false;
  /**
   * This default is larger than any small explicit order, so a currency with order 3 sorts before
   * one left at 65536.
   */
  public int displayOrder = 65536;
  public boolean isFavorite = false;
  public boolean isBaseCurrency = false;
  public double exchangeRate;


  public Currency(long id, String code) {
    this.dbId = id;
    this.code = code;
  }

  public long getId() {
    return dbId;
  }

  @Override
  public int compareTo(Currency other) {
    if (this == other) {
      return 0;
    }
    // Only the sign is returned, so no subtraction is done. Currencies with equal orders fall
    // through to the case-insensitive name comparison.
    if (this.displayOrder != other.displayOrder) {
      return this.displayOrder < other.displayOrder ? -1 : 1;
    }

    //noinspection ConstantConditions
    return this.name.compareToIgnoreCase(other.name);
  }

  public String getCode() {
    return code;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Currency myCurrency = (Currency) o;

    // Fields are compared in the same set that hashCode mixes in, so equal objects always produce
    // equal hashes.
    if (dbId != myCurrency.dbId) return false;
    if (isMetal != myCurrency.isMetal) return false;
    if (isObsolete != myCurrency.isObsolete) return false;
    if (isVirtual != myCurrency.isVirtual) return false;
    if (displayOrder != myCurrency.displayOrder) return false;
    if (isFavorite != myCurrency.isFavorite) return false;
    if (isBaseCurrency != myCurrency.isBaseCurrency) return false;
    if (!code.equals(myCurrency.code)) return false;
    return name.equals(myCurrency.name);
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves. Each remaining field is
    // then mixed in with the multiplier 31.
    int result = (int) (dbId ^ (dbId >>> 32));
    result = 31 * result + code.hashCode();
    result = 31 * result + name.hashCode();
    result = 31 * result + (isMetal ? 1 : 0);
    result = 31 * result + (isObsolete ? 1 : 0);
    result = 31 * result + (isVirtual ? 1 : 0);
    result = 31 * result + displayOrder;
    result = 31 * result + (isFavorite ? 1 : 0);
    result = 31 * result + (isBaseCurrency ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "MyCurrency{"
        + "dbId=" + dbId
        + ", mCode='" + code + '\''
        + ", name='" + name
        + '\'' + ", isMetal=" + isMetal
        + ", isObsolete=" + isObsolete
        + ", isVirtual=" + isVirtual
        + ", displayOrder=" + displayOrder
        + ", isFavorite=" + isFavorite
        + ", isBaseCurrency=" + isBaseCurrency
        + '}';
  }
}
