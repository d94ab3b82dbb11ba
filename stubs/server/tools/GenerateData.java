// One-off generator of the stand-in server's data files (currencies.csv, rates.csv, history.csv,
// icon.png in stubs/server/data). Not part of the server; it was run once and its output committed.
// Deterministic (fixed seed and fixed end date), so a rerun writes the same files:
//   java stubs/server/tools/GenerateData.java stubs/server/data
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Random;
import javax.imageio.ImageIO;

public class GenerateData {
  // code, name, metal, obsolete, virtual, units per USD, daily volatility
  static final Object[][] CURRENCIES = {
    {"USD", "US Dollar", false, false, false, 1.0, 0.0},
    {"EUR", "Euro", false, false, false, 0.862, 0.004},
    {"GBP", "British Pound", false, false, false, 0.748, 0.004},
    {"JPY", "Japanese Yen", false, false, false, 154.8, 0.005},
    {"CHF", "Swiss Franc", false, false, false, 0.802, 0.004},
    {"CAD", "Canadian Dollar", false, false, false, 1.382, 0.003},
    {"AUD", "Australian Dollar", false, false, false, 1.512, 0.005},
    {"CNY", "Chinese Yuan", false, false, false, 7.071, 0.002},
    {"INR", "Indian Rupee", false, false, false, 89.95, 0.002},
    {"BRL", "Brazilian Real", false, false, false, 5.412, 0.007},
    {"RUB", "Russian Ruble", false, false, false, 79.3, 0.008},
    {"SEK", "Swedish Krona", false, false, false, 9.318, 0.005},
    {"NOK", "Norwegian Krone", false, false, false, 10.14, 0.005},
    {"DKK", "Danish Krone", false, false, false, 6.431, 0.004},
    {"PLN", "Polish Zloty", false, false, false, 3.634, 0.005},
    {"CZK", "Czech Koruna", false, false, false, 20.81, 0.005},
    {"HUF", "Hungarian Forint", false, false, false, 327.6, 0.006},
    {"TRY", "Turkish Lira", false, false, false, 42.61, 0.003},
    {"ZAR", "South African Rand", false, false, false, 16.98, 0.007},
    {"MXN", "Mexican Peso", false, false, false, 18.21, 0.006},
    {"NZD", "New Zealand Dollar", false, false, false, 1.731, 0.005},
    {"SGD", "Singapore Dollar", false, false, false, 1.294, 0.002},
    {"HKD", "Hong Kong Dollar", false, false, false, 7.781, 0.0003},
    {"KRW", "South Korean Won", false, false, false, 1471.5, 0.005},
    {"ILS", "Israeli New Shekel", false, false, false, 3.221, 0.005},
    {"THB", "Thai Baht", false, false, false, 31.84, 0.004},
    {"IDR", "Indonesian Rupiah", false, false, false, 16650.0, 0.003},
    {"MYR", "Malaysian Ringgit", false, false, false, 4.103, 0.003},
    {"PHP", "Philippine Peso", false, false, false, 58.92, 0.003},
    {"AED", "UAE Dirham", false, false, false, 3.6725, 0.0001},
    {"SAR", "Saudi Riyal", false, false, false, 3.7502, 0.0001},
    {"ARS", "Argentine Peso", false, false, false, 1448.0, 0.008},
    {"CLP", "Chilean Peso", false, false, false, 924.6, 0.006},
    {"EGP", "Egyptian Pound", false, false, false, 47.52, 0.003},
    {"ISK", "Icelandic Krona", false, false, false, 126.4, 0.005},
    {"RON", "Romanian Leu", false, false, false, 4.386, 0.004},
    {"BGN", "Bulgarian Lev", false, true, false, 1.68592, 0.0},   // pegged to EUR, obsolete
    {"XAU", "Gold (troy ounce)", true, false, false, 0.000233, 0.012},
    {"XAG", "Silver (troy ounce)", true, false, false, 0.0162, 0.018},
    {"XPD", "Palladium (troy ounce)", true, false, false, 0.000672, 0.02},
    {"XPT", "Platinum (troy ounce)", true, false, false, 0.000618, 0.016},
    {"BTC", "Bitcoin", false, false, true, 0.0000113, 0.03},
    {"ETH", "Ethereum", false, false, true, 0.000322, 0.035},
    {"ETC", "Ethereum Classic", false, false, true, 0.0741, 0.045},
    {"LTC", "Litecoin", false, false, true, 0.0125, 0.04},
    {"XRP", "Ripple", false, false, true, 0.498, 0.045},
    {"BCH", "Bitcoin Cash", false, false, true, 0.00175, 0.04},
  };
  static final double BGN_PER_EUR = 1.95583;
  static final LocalDate END = LocalDate.of(2026, 12, 15); // last data point, 00:00 UTC
  static final int DAYS = 731, DAILY_DAYS = 93;
  static final long TTL = LocalDate.of(2026, 12, 1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();

  static String num(double v) {
    return new BigDecimal(v).round(new MathContext(6)).stripTrailingZeros().toPlainString();
  }

  public static void main(String[] args) throws Exception {
    File dir = new File(args.length > 0 ? args[0] : "stubs/server/data");
    dir.mkdirs();
    int n = CURRENCIES.length;
    Random random = new Random(20261215L);
    double[][] daily = new double[n][DAYS];      // index DAYS-1 = END
    double[][] hourly = new double[n][25];       // END-1 00:00 .. END 00:00
    for (int c = 0; c < n; c++) {
      double rate = (Double) CURRENCIES[c][5], vol = (Double) CURRENCIES[c][6];
      double[] walk = new double[DAYS];
      for (int d = 1; d < DAYS; d++) walk[d] = walk[d - 1] + vol * random.nextGaussian();
      for (int d = 0; d < DAYS; d++) daily[c][d] = rate * Math.exp(walk[d] - walk[DAYS - 1]);
      double[] bridge = new double[25];
      for (int h = 1; h < 25; h++) bridge[h] = bridge[h - 1] + vol / Math.sqrt(24) * random.nextGaussian();
      double from = Math.log(daily[c][DAYS - 2]), to = Math.log(daily[c][DAYS - 1]);
      for (int h = 0; h < 25; h++) {
        hourly[c][h] = Math.exp(from + (to - from) * h / 24.0 + bridge[h] - bridge[24] * h / 24.0);
      }
    }
    for (int c = 0; c < n; c++) {
      if (!CURRENCIES[c][0].equals("BGN")) continue;
      for (int d = 0; d < DAYS; d++) daily[c][d] = daily[1][d] * BGN_PER_EUR;   // column 1 = EUR
      for (int h = 0; h < 25; h++) hourly[c][h] = hourly[1][h] * BGN_PER_EUR;
    }
    try (PrintWriter out = new PrintWriter(new File(dir, "currencies.csv"), "UTF-8")) {
      out.println("#timestamp=" + TTL);
      out.println("code,name,metal,obsolete,virtual");
      for (Object[] row : CURRENCIES) {
        out.println(row[0] + "," + row[1] + "," + row[2] + "," + row[3] + "," + row[4]);
      }
    }
    try (PrintWriter out = new PrintWriter(new File(dir, "rates.csv"), "UTF-8")) {
      out.println("#timestamp=" + END.atStartOfDay(ZoneOffset.UTC).toEpochSecond());
      out.println("code,rate");
      for (int c = 0; c < n; c++) out.println(CURRENCIES[c][0] + "," + num(daily[c][DAYS - 1]));
    }
    try (PrintWriter out = new PrintWriter(new File(dir, "history.csv"), "UTF-8")) {
      StringBuilder header = new StringBuilder("date");
      for (Object[] row : CURRENCIES) header.append(',').append(row[0]);
      out.println(header);
      for (int d = 0; d < DAYS; d++) {
        int back = DAYS - 1 - d;
        if (back >= DAILY_DAYS && back % 7 != 0) continue;   // weekly beyond the last 93 days
        Instant day = END.minusDays(back).atStartOfDay(ZoneOffset.UTC).toInstant();
        for (int h = back == 0 ? 1 : 0; h <= (back == 0 ? 24 : 0); h++) {
          // the last day is written hourly: END-1 00:00 (the daily row) then 01:00 .. 24:00 (END)
          Instant t = back == 0 ? day.minusSeconds(86400L - 3600L * h) : day;
          StringBuilder line = new StringBuilder(t.toString());
          for (int c = 0; c < n; c++) {
            line.append(',').append(num(back == 0 ? hourly[c][h] : daily[c][d]));
          }
          out.println(line);
        }
      }
    }
    BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 32; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, new Color(0x3F, 0x7F, 0xBF).getRGB());
    ImageIO.write(image, "png", new File(dir, "icon.png"));
  }
}
