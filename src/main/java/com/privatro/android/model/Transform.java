/*
 * Holds the six coefficients a to f of a 2D affine matrix and writes them back as JSON with five
 * decimals. They come from plain values, from a JSON object with keys "a" to "f", or from a string
 * through parseNumbers. Placement.getTransform builds these from scale, rotation and offset.
 */
package com.privatro.android.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.privatro.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Transform implements Serializable {
  private static final String TAG = Transform.class.getSimpleName();

  private double matrixA;
  private double matrixB;
  private double matrixC;
  private double matrixD;
  private double matrixE;
  private double matrixF;

  // Fixed US symbols so the JSON always uses '.' as the decimal separator
  private DecimalFormat formatter = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.US));

  public Transform(double a, double b, double c, double d, double e, double f) {
    this.matrixA = a;
    this.matrixB = b;
    this.matrixC = c;
    this.matrixD = d;
    this.matrixE = e;
    this.matrixF = f;
  }

  /**
   * Keys are read in order, and the first missing one leaves itself and the rest at 0; no "c"
   * leaves c to f at 0.
   */
  public Transform(JSONObject json) {
    try {
      this.matrixA = json.getDouble("a");
      this.matrixB = json.getDouble("b");
      this.matrixC = json.getDouble("c");
      this.matrixD = json.getDouble("d");
      this.matrixE = json.getDouble("e");
      this.matrixF = json.getDouble("f");
    } catch (JSONException e) {
      Logger.logException(TAG, e);
    }
  }

  /**
   * Collects up to six numbers in the order they appear; "matrix(1 0 0 1 10.5 -20)" gives [1, 0,
   * 0, 1, 10.5, -20]. Fewer numbers leave trailing zeros, so "rotate(45)" gives [45, 0, 0, 0, 0,
   * 0]. A seventh number throws ArrayIndexOutOfBoundsException.
   */
  public static double[] parseNumbers(String valueString) {
    // Matches an optional minus, digits and an optional decimal part. A leading-dot value like
    // ".5" reads as 5, and exponent forms split, so "1e-3" gives 1 and -3.
    String regex = "[-]?\\d+\\.?\\d*";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(valueString);

    int index = 0;
    double[] output = new double[6];
    while (matcher.find()) {
      String number = matcher.group();
      output[index] = Double.parseDouble(number);
      index++;
    }

    return output;
  }

  public double getMatrixA() {
    return matrixA;
  }

  public double getMatrixB() {
    return matrixB;
  }

  public double getMatrixC() {
    return matrixC;
  }

  public double getMatrixD() {
    return matrixD;
  }

  public double getMatrixE() {
    return matrixE;
  }

  public double getMatrixF() {
    return matrixF;
  }

  /**
   * Values are unquoted numbers with exactly five decimals; 1 becomes 1.00000 and -0.123456
   * becomes -0.12346.
   */
  public String toJson() {
    return String.format("{\"a\":%s, \"b\":%s, \"c\":%s, \"d\":%s, " +
            "\"e\":%s, \"f\":%s}", formatter.format(matrixA),
            formatter.format(matrixB), formatter.format(matrixC),
            formatter.format(matrixD), formatter.format(matrixE),
            formatter.format(matrixF));
  }
}
