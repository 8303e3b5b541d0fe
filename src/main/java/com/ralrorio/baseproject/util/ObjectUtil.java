/*
 * Turns loosely typed property values into numbers or other typed values and does arithmetic on
 * them. The file has two families of static methods. The first family takes an Object number and a
 * String operand, strips one pair of enclosing parentheses from the operand, and returns either
 * the result or the untouched input when parsing fails. The second family takes a Context and a
 * JSONObject that names its inputs. Each of these registers a PropertyManager.PropertyListener
 * that collects the named values as they are delivered, computes once all of them are present, and
 * writes the result back through PropertyManager.set.
 */
package com.ralrorio.baseproject.util;

import android.content.Context;

import com.ralrorio.baseproject.app.data.PropertyManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ObjectUtil
{
    /**
     * Cast value based on its object type
     *
     * @param value
     * @return
     */
    public static Object fixObjectType(Object value)
    {
        // Only Strings are converted; any other type, including null, is returned as it is.
        if (value instanceof String)
        {
            String val = (String)value;
            // The match is case-sensitive and exact, so "True" or " true" falls through to the
            // numeric attempts and ends up returned as a String.
            if (val.equals("true")) return true;
            else if (val.equals("false")) return false;
            else if (val.startsWith("\"") && val.endsWith("\""))
            {
                // A quoted value is kept as text without its quotes, so "\"5\"" gives the String 5
                // and not the Integer 5.
                return val.substring(1, val.length() - 1);
            }
            else try
            {
                // Integers are tried before doubles, so "5" becomes Integer 5, while "5.5" and
                // "1e3" fail here and become Doubles below.
                return Integer.parseInt(val);
            }
            catch (Exception notInteger)
            {
                try
                {
                    return Double.parseDouble(val);
                }catch(Exception notDouble)
                {
                    // Text that is not numeric has each escaped "\@" turned into a plain "@", for
                    // example "a\@b" becomes "a@b".
                    return val.replace("\\@", "@");
                }
            }
        }
        else return value;
    }

    public static int objectToInteger(Object value, int _default)
    {
        try
        {
            // The input goes through toString before parsing, so a Double 5.0 (text "5.0") fails
            // and yields _default. A null value raises a NullPointerException, which is also
            // caught and yields _default.
            return Integer.parseInt(value.toString());
        }catch(Exception e)
        {
            return _default;
        }
    }

    /**
     * roundingMode is used as the number of decimal places, and the result is returned as text.
     * For example "2.345" with 2 gives "2.35", and a failed parse with _default 0 gives "0".
     */
    public static String objectToDouble(Object value, int roundingMode, int _default)
    {
        try
        {
            double val = Double.parseDouble(value.toString());

            // A negative scale is clamped to 0, so "2.5" with -1 is rounded to a whole number and
            // gives "3".
            if (roundingMode < 0) roundingMode = 0;

            // BigDecimal.valueOf works from the double's shortest decimal text, so 2.345 rounds
            // HALF_UP on the digits 2.345 rather than on the binary approximation.
            BigDecimal bg = BigDecimal.valueOf(val).setScale(roundingMode, RoundingMode.HALF_UP);
            return bg.toString();
        }catch(Exception e)
        {
            return _default + "";
        }
    }

    /**
     * Build the regex functions
     *
     * @return
     */
    public static void regex( final Context context, final JSONObject function )
    {
        // All three keys must be present, or no listener is registered and nothing is written to
        // "into".
        if ( !function.has("what") || !function.has("expression") || !function.has("into") ) return;

        // The listener is registered for the single tag "what", so it acts on each delivered value
        // and needs no stored state.
        final PropertyManager.PropertyListener regexListener = new PropertyManager.PropertyListener()
        {
            @Override
            public void onPropertyReady(String name, Object value)
            {
                // A null value, or one whose text is "null", is ignored, and "into" is left
                // untouched.
                if ( value == null || value.toString().equals("null")) return;

                String what = value.toString();

                if (what != null)
                {
                    try
                    {
                        // index is zero-based. Matches are counted in order, and group(0), the
                        // whole match, of the index-th one is stored. For example, what
                        // "a1b22c333" with expression "\d+" and index 1 stores "22".
                        int index = function.optInt("index", 0);
                        Pattern pattern = Pattern.compile( function.optString("expression", ""));

                        Matcher matcher = pattern.matcher(what);
                        int aux = 0;

                        // The pattern is compiled on every delivery. An invalid expression throws
                        // inside the try and is only printed, so "into" is not changed.
                        while (matcher.find())
                        {
                            if (aux == index)
                            {
                                PropertyManager.set(function.getString("into"), matcher.group(0));
                                return;
                            }
                            aux ++;
                        }

                        // When there are fewer matches than index + 1, "into" is set to null. A
                        // negative index never equals the counter, so it always ends here.
                        PropertyManager.set(function.getString("into"), null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        };

        try
        {
            // The last argument is the tag that comes back as name in onPropertyReady. The
            // listener here ignores it.
            PropertyManager.get(function.getString("what"), context, regexListener, "what");
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Build the multiply function callback;
     *
     * @param context
     * @param function
     * @return
     */
    public static void multiply( final Context context, final JSONObject function )
    {
        // Both operands are required. Without them the method returns before anything is
        // requested.
        if ( !function.has("what") || !function.has("by") ) return;

        final PropertyManager.PropertyListener what = new PropertyManager.PropertyListener()
        {
            // These fields hold the latest non-null value delivered under each tag. They let the
            // two requests finish in any order, and the product is computed only when both are
            // set.
            Object what;
            Object by;

            @Override
            public void onPropertyReady(final String name, Object value)
            {
                // A null or "null" value does not clear a stored operand; it is skipped, so the
                // computation keeps waiting for a real value.
                if ( value == null || value.toString().equals("null")) return;

                // The tag, not the property name, decides which operand is filled, so the tags
                // passed to PropertyManager.get must match these literals.
                if (name.equals("what")) this.what = value;
                else if (name.equals("by")) this.by = value;

                // Both fields stay set after the first computation. Any later delivery for either
                // tag recomputes from the new value and the other stored value.
                if (this.what != null && this.by != null)
                {
                    try
                    {
                        // Both operands are parsed from their text, so Integers, Longs, Doubles
                        // and numeric Strings all work. A non-numeric operand throws, is caught
                        // below, and nothing is written.
                        final Double result = Double.parseDouble(this.what.toString()) * Double.parseDouble(this.by.toString());

                        try
                        {
                            // The result is not written under the raw "what" reference.
                            // PropertyManager.getKey is asked for a key, and the result is stored
                            // under the text of the value it hands to the inner listener.
                            PropertyManager.getKey(function.getString("what"), context, new PropertyManager.PropertyListener()
                            {
                                @Override
                                public void onPropertyReady(String name, Object value)
                                {
                                    try
                                    {
                                        String key = value.toString();

                                        // Whole results are stored as Long and others as Double.
                                        // For example 2.5 * 4 = 10.0 stores Long 10, while 2.5 * 3
                                        // stores Double 7.5.
                                        if (result % 1 == 0) PropertyManager.set(key, new Long(result.longValue()));
                                        else PropertyManager.set(key, result);
                                    }
                                    catch (Exception ex){}
                                }
                            }, "what");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        try
        {
            // Both requests use the same listener instance, so the operands meet in its fields.
            // The result overwrites the property that "what" refers to.
            PropertyManager.get(function.getString("what"), context, what, "what");
            PropertyManager.get(function.getString("by"), context, what, "by");
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Build the divide function callback;
     *
     * @param context
     * @param function
     * @return
     */
    public static void divide( final Context context, final JSONObject function )
    {
        // Same contract as multiply: both "what" and "by" are required, and the quotient replaces
        // the value behind "what".
        if ( !function.has("what") || !function.has("by") ) return;

        final PropertyManager.PropertyListener what = new PropertyManager.PropertyListener()
        {
            Object what;
            Object by;

            @Override
            public void onPropertyReady(final String name, Object value)
            {
                if ( value == null || value.toString().equals("null")) return;

                if (name.equals("what")) this.what = value;
                else if (name.equals("by")) this.by = value;

                if (this.what != null && this.by != null)
                {
                    try
                    {
                        // Dividing doubles never throws on zero. 6 / 0 gives Infinity and 0 / 0
                        // gives NaN.
                        final Double result = Double.parseDouble(this.what.toString()) / Double.parseDouble(this.by.toString());

                        try
                        {
                            PropertyManager.getKey(function.getString("what"), context, new PropertyManager.PropertyListener()
                            {
                                @Override
                                public void onPropertyReady(String name, Object value)
                                {
                                    try
                                    {
                                        String key = value.toString();

                                        // Infinity % 1 and NaN % 1 are NaN, which is not 0, so
                                        // those results are stored as Double. A whole quotient
                                        // such as 6 / 3 = 2.0 is stored as Long 2.
                                        if (result % 1 == 0) PropertyManager.set(key, new Long(result.longValue()));
                                        else PropertyManager.set(key, result);
                                    }
                                    catch (Exception ex){}
                                }
                            }, "what");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        try
        {
            // Requested in the order "what", then "by", but the listener computes only once both
            // fields are filled, so the delivery order does not matter.
            PropertyManager.get(function.getString("what"), context, what, "what");
            PropertyManager.get(function.getString("by"), context, what, "by");
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Build the increase function callback;
     *
     * @param context
     * @param function
     * @return
     */
    public static void increase( final Context context, final JSONObject function )
    {
        // Adds "by" to the value behind "what" and stores the sum back under the key resolved for
        // "what".
        if ( !function.has("what") || !function.has("by") ) return;

        final PropertyManager.PropertyListener what = new PropertyManager.PropertyListener()
        {
            Object what;
            Object by;

            @Override
            public void onPropertyReady(final String name, Object value)
            {
                if ( value == null || value.toString().equals("null")) return;

                if (name.equals("what")) this.what = value;
                else if (name.equals("by")) this.by = value;

                if (this.what != null && this.by != null)
                {
                    // For example what 1.5 and by 2.5 give 4.0, which the check below stores as
                    // Long 4.
                    final Double result = Double.parseDouble(this.what.toString()) +
                            Double.parseDouble(this.by.toString());

                    try
                    {
                        PropertyManager.getKey(function.getString("what"), context, new PropertyManager.PropertyListener()
                        {
                            @Override
                            public void onPropertyReady(String name, Object value)
                            {
                                try
                                {
                                    String key = value.toString();

                                    // Integral sums are stored as Long and fractional ones as
                                    // Double, the same rule as in multiply.
                                    if (result % 1 == 0) PropertyManager.set(key, new Long(result.longValue()));
                                    else PropertyManager.set(key, result);
                                }
                                catch (Exception ex){ ex.printStackTrace(); }
                            }
                        }, "what");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        try
        {
            // One listener receives both tags. Its fields keep the first operand until the second
            // arrives.
            PropertyManager.get(function.getString("what"), context, what, "what");
            PropertyManager.get(function.getString("by"), context, what, "by");
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Build the reduce function callback;
     *
     * @param context
     * @param function
     * @return
     */
    public static void reduce( final Context context, final JSONObject function )
    {
        // Subtracts "by" from the value behind "what", for example 10 and 2.5 give 7.5, stored as
        // a Double.
        if ( !function.has("what") || !function.has("by") ) return;

        final PropertyManager.PropertyListener what = new PropertyManager.PropertyListener()
        {
            Object what;
            Object by;

            @Override
            public void onPropertyReady(final String name, Object value)
            {
                if ( value == null || value.toString().equals("null")) return;

                if (name.equals("what")) this.what = value;
                else if (name.equals("by")) this.by = value;

                if (this.what != null && this.by != null)
                {
                    try
                    {
                        // The order is what minus by. Swapping the tags passed to
                        // PropertyManager.get would negate the result.
                        final Double result = Double.parseDouble(this.what.toString()) -
                                Double.parseDouble(this.by.toString());

                        try
                        {
                            PropertyManager.getKey(function.getString("what"), context, new PropertyManager.PropertyListener()
                            {
                                @Override
                                public void onPropertyReady(String name, Object value)
                                {
                                    try
                                    {
                                        String key = value.toString();

                                        // A whole difference such as 10 - 4 = 6.0 is stored as
                                        // Long 6; others as Double.
                                        if (result % 1 == 0) PropertyManager.set(key, new Long(result.longValue()));
                                        else PropertyManager.set(key, result);
                                    }
                                    catch (Exception ex){}
                                }
                            }, "what");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        try
        {
            // Both operands come through this one listener, so the subtraction runs once both have
            // been delivered.
            PropertyManager.get(function.getString("what"), context, what, "what");
            PropertyManager.get(function.getString("by"), context, what, "by");
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Round a value
     *
     * @param context
     * @param function
     * @return
     */
    public static void round( final Context context, final JSONObject function )
    {
        // Rounds the value behind "what" in place to the number of decimals read from the
        // "decimals" reference.
        if ( !function.has("what") || !function.has("decimals") ) return;

        final PropertyManager.PropertyListener decimals = new PropertyManager.PropertyListener()
        {
            Object what;
            Object decimals;

            @Override
            public void onPropertyReady(final String name, Object value)
            {
                if ( value == null || value.toString().equals("null")) return;

                if (name.equals("what")) this.what = value;
                else if (name.equals("decimals")) this.decimals = value;

                if (this.what != null && this.decimals != null)
                {
                    try
                    {
                        // decimals must parse as an int. Text such as "2.0" throws, is caught, and
                        // nothing is written.
                        int digits = Integer.parseInt(this.decimals.toString());
                        if (digits < 0) digits = 0;
                        // The BigDecimal is built from the value's text, so HALF_UP works on the
                        // decimal digits as written. For example 2.345 with 2 gives 2.35.
                        BigDecimal result = new BigDecimal(this.what.toString()).setScale(digits, RoundingMode.HALF_UP);

                        // With zero decimals the BigDecimal itself is stored, for example 2.5
                        // becomes 3. Otherwise a Double is stored. Unlike the arithmetic
                        // functions, this writes straight to the "what" name without resolving a
                        // key through getKey.
                        if (digits == 0) PropertyManager.set(function.getString("what"), result);
                        else PropertyManager.set(function.getString("what"), result.doubleValue());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        try
        {
            // Both requests go to the same listener, which rounds only after both "what" and
            // "decimals" have arrived.
            PropertyManager.get(function.getString("what"), context, decimals, "what");
            PropertyManager.get(function.getString("decimals"), context, decimals, "decimals");
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Convert a number to its plain string form
     *
     * @param number
     * @param _default
     * @return
     */
    public static String numberToString(Object number, String _default)
    {
        try
        {
            // Parsing through BigDecimal removes exponent notation. "1E+3" gives "1000", and a
            // Double 1.0E-5 gives "0.000010", because the scale of its text is kept.
            BigDecimal bg = new BigDecimal(number.toString());
            return bg.toPlainString();
        }catch(Exception e)
        {
            return _default;
        }
    }

    /**
     * Round a number
     *
     * @param number
     * @param _digits
     * @return
     */
    public static Object round(Object number, String _digits)
    {
        try
        {
            // The digits argument may come wrapped as "(2)". Only a leading "(" triggers
            // stripping, and then the last character is dropped whatever it is.
            String digitsText = _digits.startsWith("(") ? _digits.substring(1, _digits.length() - 1) : _digits;

            int digits = Integer.parseInt(digitsText);
            BigDecimal bg = new BigDecimal(number.toString()).setScale(digits, RoundingMode.HALF_UP);

            // Zero digits return an int, for example 2.5 gives 3. Any other count returns a
            // double, for example 2.345 with "(2)" gives 2.35. On any failure, including a null
            // number, the number is returned unchanged.
            if (digits == 0) return bg.intValue();
            return bg.doubleValue();
        }catch(Exception e){}

        return number;
    }

    /**
     * Add 2 numbers together
     *
     * @param number
     * @param num
     * @return
     */
    public static Object sum(Object number, String num)
    {
        try
        {
            // Like every two-operand helper below, this accepts num as "2" or "(2)".
            double val = Double.parseDouble(num.startsWith("(") ? num.substring(1, num.length() - 1) : num);

            // An Integer plus a whole operand stays an int, so 3 with "(2)" gives 5. 3 with "2.5"
            // goes to the Number branch and gives the double 5.5.
            if (number instanceof Integer && val % 1 == 0) return (int)(((Integer)number) + val);
            else if (number instanceof Number)
            {
                Number x = (Number)number;
                return x.doubleValue() + val;
            }
            else if (number instanceof String)
            {
                // A numeric String input always gives a double, so "3" with "2" gives 5.0. Other
                // input types fall through and are returned unchanged.
                double x = Double.parseDouble((String)number);
                return x + val;
            }
        }catch(Exception e){}

        return number;
    }

    /**
     * Subtract num from number
     *
     * @param number
     * @param num
     * @return
     */
    public static Object subtract(Object number, String num)
    {
        try
        {
            // Strips one pair of parentheses from num before parsing, and returns the input number
            // if num does not parse.
            double val = Double.parseDouble(num.startsWith("(") ? num.substring(1, num.length() - 1) : num);

            // The result is number minus num. For example Integer 7 with "(2)" gives int 5, and 7
            // with "0.5" gives the double 6.5.
            if (number instanceof Integer && val % 1 == 0) return (int)(((Integer)number) - val);
            else if (number instanceof Number)
            {
                Number x = (Number)number;
                return x.doubleValue() - val;
            }
            else if (number instanceof String)
            {
                double x = Double.parseDouble((String)number);
                return x - val;
            }
        }catch(Exception e){}

        return number;
    }

    /**
     * Multiply 2 numbers
     *
     * @param number
     * @param num
     * @return
     */
    public static Object multiply(Object number, String num)
    {
        try
        {
            // The operand is parsed as a double even when it is written as an integer.
            double val = Double.parseDouble(num.startsWith("(") ? num.substring(1, num.length() - 1) : num);

            // An Integer times a whole operand is cast back to int, so 3 with "4" gives 12. A
            // fractional operand gives a double, so 3 with "0.5" gives 1.5.
            if (number instanceof Integer && val % 1 == 0) return (int)(((Integer)number) * val);
            else if (number instanceof Number)
            {
                Number x = (Number)number;
                return x.doubleValue() * val;
            }
            else if (number instanceof String)
            {
                double x = Double.parseDouble((String)number);
                return x * val;
            }
        }catch(Exception e){}

        return number;
    }

    /**
     * Divide 2 numbers
     *
     * @param number
     * @param _num
     * @return
     */
    public static Object divide(Object number, String _num)
    {
        try
        {
            // Unlike sum, subtract and multiply, there is no Integer branch here, so every
            // successful result is a double.
            String num = _num.startsWith("(") ? _num.substring(1, _num.length() - 1) : _num;
            // For example 7 with "(2)" gives 3.5. Dividing by "0" returns Infinity or NaN rather
            // than failing, so the input is not returned in that case.
            if (number instanceof Number) return ((Number)number).doubleValue() / Double.parseDouble(num);
            else if (number instanceof String) return Double.parseDouble((String)number) / Double.parseDouble(num);
        }catch(Exception e){}

        return number;
    }

    /**
     * Return the rest of number / num
     *
     * @param number
     * @param _num
     * @return
     */
    public static Object rest(Object number, String _num)
    {
        try
        {
            String num = _num.startsWith("(") ? _num.substring(1, _num.length() - 1) : _num;
            // The remainder of doubles keeps the sign of number: 7 with "3" gives 1.0 and -7 with
            // "3" gives -1.0.
            if (number instanceof Number) return ((Number)number).doubleValue() % Double.parseDouble(num);
            else if (number instanceof String) return Double.parseDouble((String)number) % Double.parseDouble(num);
        }catch(Exception e){}

        return number;
    }

    /**
     * Get the percentage X% of number. (2 % 30) returns 0.6
     *
     * @param number
     * @param _num
     * @return
     */
    public static Object percent(Object number, String _num)
    {
        try
        {
            String num = _num.startsWith("(") ? _num.substring(1, _num.length() - 1) : _num;
            // number is multiplied by num and then divided by 100, so 2 with "30" gives 0.6, and
            // 50 with "(10)" gives 5.0.
            if (number instanceof Number) return ((Number)number).doubleValue() * Double.parseDouble(num) / 100;
            else if (number instanceof String) return Double.parseDouble((String)number) * Double.parseDouble(num) / 100;
        }catch(Exception e){}

        return number;
    }

    /**
     * Return the number power num
     *
     * @param number
     * @param _num
     * @return
     */
    public static Object exp(Object number, String _num)
    {
        try
        {
            String num = _num.startsWith("(") ? _num.substring(1, _num.length() - 1) : _num;
            // Math.pow returns NaN for a negative base with a fractional exponent, for example -8
            // with "0.5", and that NaN is returned rather than the input.
            if (number instanceof Number) return Math.pow( ((Number)number).doubleValue() , Double.parseDouble(num) );
            else if (number instanceof String) return Math.pow( Double.parseDouble((String)number) , Double.parseDouble(num) );
        }catch(Exception e){}

        return number;
    }

    /**
     * Returns the absolute value of any number
     *
     * @param number
     * @return
     */
    public static Object abs(Object number)
    {
        try
        {
            // Any non-Number is cast to String. A different type throws ClassCastException, and a
            // null reaches parseDouble and fails. Both are caught, and the input is returned
            // unchanged.
            if (number instanceof Number) return Math.abs( ((Number)number).doubleValue() );
            else return Math.abs( Double.parseDouble((String)number) );
        }catch(Exception e){}

        return number;
    }

    /**
     * Return the sinus of a radianted value
     *
     * @param number
     * @param _default
     * @return
     */
    public static Object sin(Object number, Number _default)
    {
        try
        {
            // The angle is taken in radians, so 3.14159 gives about 0. On a parse or cast failure
            // _default is returned instead of the input.
            if (number instanceof Number) return Math.sin( ((Number) number).doubleValue() );
            else return Math.sin( Double.parseDouble((String)number) );
        }catch(Exception e){}

        return _default;
    }

    /**
     * Return the arcsin of a value
     *
     * @param number
     * @param _default
     * @return
     */
    public static Object asin(Object number, Number _default)
    {
        try
        {
            // Inputs outside [-1, 1] give NaN from Math.asin rather than an exception, so _default
            // is not used for them.
            if (number instanceof Number) return Math.asin( ((Number) number).doubleValue() );
            else return Math.asin( Double.parseDouble((String)number) );
        }catch(Exception e){}

        return _default;
    }

    /**
     * Return the cos of a radianted value
     *
     * @param number
     * @param _default
     * @return
     */
    public static Object cos(Object number, Number _default)
    {
        try
        {
            if (number instanceof Number) return Math.cos( ((Number) number).doubleValue() );
            else return Math.cos( Double.parseDouble((String)number) );
        }catch(Exception e){}

        return _default;
    }

    /**
     * Return the arccos of a value
     *
     * @param number
     * @param _default
     * @return
     */
    public static Object acos(Object number, Number _default)
    {
        try
        {
            // As with asin, a value such as 2 gives NaN, and _default applies only when parsing or
            // casting fails.
            if (number instanceof Number) return Math.acos( ((Number) number).doubleValue() );
            else return Math.acos( Double.parseDouble((String)number) );
        }catch(Exception e){}

        return _default;
    }

    /**
     * Return the tangent of a radianted value
     *
     * @param number
     * @param _default
     * @return
     */
    public static Object tan(Object number, Number _default)
    {
        try
        {
            // Radian input; values near an odd multiple of pi/2 give very large results rather
            // than failing.
            if (number instanceof Number) return Math.tan( ((Number) number).doubleValue() );
            else return Math.tan( Double.parseDouble((String)number) );
        }catch(Exception e){}

        return _default;
    }

    /**
     * Return the arctan of a value
     *
     * @param number
     * @param _default
     * @return
     */
    public static Object atan(Object number, Number _default)
    {
        try
        {
            if (number instanceof Number) return Math.atan( ((Number) number).doubleValue() );
            else return Math.atan( Double.parseDouble((String)number) );
        }catch(Exception e){}

        return _default;
    }

    /**
     * Return the squareroot of a value
     *
     * @param number
     * @param _default
     * @return
     */
    public static Object sqrt(Object number, Number _default)
    {
        try
        {
            // A negative input gives NaN, not _default.
            if (number instanceof Number) return Math.sqrt( ((Number) number).doubleValue() );
            else return Math.sqrt( Double.parseDouble((String)number) );
        }catch(Exception e){}

        return _default;
    }

    /**
     * Gives the distance in meters between two geopoints
     *
     * @param number
     * @param target
     * @return
     */
    public static double distance(String number, String target)
    {
        try
        {
            // Only target may be wrapped in parentheses. Both points are "first,second" pairs in
            // degrees.
            String str = target.startsWith("(") ? target.substring(1, target.length() - 1) : target;

            // A string without a comma leaves a one-element array, so reading index 1 throws, is
            // caught, and the method returns 0.
            String[] n = number.split(",");
            String[] t = str.split(",");

            // Dividing degrees by 180/pi converts them to radians, held in floats, so coordinates
            // keep only about seven significant digits.
            float pk = (float) (180.f/Math.PI);

            float a1 = Float.parseFloat(n[0].trim()) / pk;
            float a2 = Float.parseFloat(n[1].trim()) / pk;
            float b1 = Float.parseFloat(t[0].trim()) / pk;
            float b2 = Float.parseFloat(t[1].trim()) / pk;

            // The three terms add up to cos(a1)cos(b1)cos(a2-b2) + sin(a1)sin(b1), the spherical
            // law of cosines with the first values as latitudes and the second as longitudes.
            double t1 = Math.cos(a1) * Math.cos(a2) * Math.cos(b1) * Math.cos(b2);
            double t2 = Math.cos(a1) * Math.sin(a2) * Math.cos(b1) * Math.sin(b2);
            double t3 = Math.sin(a1) * Math.sin(b1);
            double tt = Math.acos(Math.min(1, t1 + t2 + t3)); // rounding may pass 1 for the same point

            // The arc angle in radians is scaled by this radius. For example "0,0" to "(0,1)"
            // gives about 0.017453 rad, which is about 111 km.
            double radiusMeters = 6366000;

            return radiusMeters * tt;
        } catch (Exception e) { e.printStackTrace(); }

        // Reached after any parse or format failure, so a 0 result cannot be told apart from two
        // identical points.
        return 0;
    }
}
