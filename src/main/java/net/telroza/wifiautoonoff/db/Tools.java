/*
 * Static helpers: a Random seeded with the current time, and one shared 24-hour HH:mm formatter.
 */
package net.telroza.wifiautoonoff.db;

import java.text.SimpleDateFormat;
import java.util.Random;

public class Tools {

    static Random random = new Random(System.currentTimeMillis());

    public static int randomValue() {
        // Gives 10000 to 29999: nextInt(2) of 1 and nextInt(10000) of 42 yield 2 * 10000 + 42 =
        // 20042.
        return (random.nextInt(2) + 1) * 10000 + random.nextInt(10000);
    }

    /**
     * 24-hour hours and minutes, so 9:05 in the evening formats as 21:05.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");


    public static SimpleDateFormat getSDF() {
        return sdf;
    }
}
