/*
 * Stateless helpers that convert between primitive, boxed and string forms, pad numbers for
 * display, run simple input checks, and read a whole stream into text. A few build on one another:
 * convertTimeToString uses numberWithZero, and the array converters use the single-value ones.
 */
package com.brivevo.ctplib.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TypeUtil {

	public static boolean isStringNotNull(String str) {
		// Only null and the empty string fail; a string of spaces passes.
		return str != null && !str.equals("");
	}
	
	public static int convertDpiToPixels(Context context, double dpi) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int)(dpi * scale + 0.5);
	}
	
	public static int convertBoolToInt(boolean b) {
		return b ? 1:0;
	}
	
	public static boolean convertIntToBool(int i) {
		// Only positive values map to true; zero and negative numbers give false.
		return i > 0 ? true:false;
	}
	
	public static int[] convertBoolArrToIntArr(boolean[] boolArray) {
		int[] intArray = new int[boolArray.length];
		for(int b = 0, z = boolArray.length; b < z; b++) {
			intArray[b] = TypeUtil.convertBoolToInt(boolArray[b]);
		}
		
		return intArray;
	}
	
	public static boolean[] convertIntArrToBoolArr(int[] intArray) {
		boolean[] boolArray = new boolean[intArray.length];
		for(int i = 0, z = intArray.length; i < z; i++) {
			boolArray[i] = TypeUtil.convertIntToBool(intArray[i]);
		}
		
		return boolArray;
	}

    /**
     * Only 0 to 9 are padded, e.g. 7 gives "07", while 12 stays "12" and -3 stays "-3".
     */
    public static String numberToStringWithZero(long number) {
        String value = number + "";
        if (number >= 0 && number < 10) {
            value = "0" + value;
        }
        return value;
    }

    public static String convertLongListToString(List<Long> elements) {
        String result = "";
        for (Long element: elements) {
            result += element + ", ";
        }

        if (!result.equals("")) {
            // Drops the trailing ", ", so [1, 2, 3] gives "1, 2, 3". An empty list gives "", and a
            // null list throws.
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }

    public static String numberWithZero(int number) {
        String value = String.valueOf(number);
        if (number < 10) {
            value = "0" + value;
        }
        return value;
    }

    public static long[] convertLongListToLongArray(List<Long> elements) {
        // A null list gives null, while an empty list gives an empty array, so callers must tell
        // the two apart.
        long[] result = null;
        if (elements != null) {
            result = new long[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
                result[i] = elements.get(i);
            }
        }
        return result;
    }

    public static ArrayList<Long> convertLongArrayToLongArrayList(long[] elements) {
        ArrayList<Long> result = null;
        if (elements != null) {
            result = new ArrayList<>();
            for (Long element: elements) {
                result.add(element);
            }
        }
        return result;
    }

    public static boolean containsValues(String[] elements, String value) {
        boolean found = false;
        for (String element: elements) {
            if (element.equals(value)){
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean isEmailValid(String value) {
        Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    public static String convertTimeToString(int totalSeconds) {
        // 125 seconds gives 2 minutes and 5 seconds, shown as "02:05"; minutes are not capped, so
        // 6000 seconds gives "100:00".
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return TypeUtil.numberWithZero(minutes) + ":" + TypeUtil.numberWithZero(seconds);
    }

    public static boolean isJsonResponseNotNull(String jsonResponse) {
        // Also rejects the literal text "null" that a server may send for an empty result.
        return TypeUtil.isStringNotNull(jsonResponse) && !jsonResponse.equals("null");
    }

    public static String convertStreamToString(InputStream is) {
        // Decodes with the platform default charset and turns every line ending into "\n", adding
        // one after the last line too. The stream is always closed here, so the caller must not
        // reuse it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read that fails part way returns "", not the text read so far.
            sb.setLength(0);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
