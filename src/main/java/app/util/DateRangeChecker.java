package app.util;

import app.log.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateRangeChecker {

    /**
     * Times must be "HH:mm" with a two-digit hour; minutes are read from index 3 to the end. Both
     * bounds are exclusive and refer to today, except across midnight (see below).
     */
    public boolean compareDates(String startTime, String endTime) {

        Date currentDate;
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        currentDate = calendar.getTime();

        int startHour = Integer.parseInt(startTime.substring(0, 2));
        int startMinutes = Integer.parseInt(startTime.substring(3, startTime.length()));

        int endHour = Integer.parseInt(endTime.substring(0, 2));
        int endMinutes = Integer.parseInt(endTime.substring(3, endTime.length()));

        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.HOUR_OF_DAY, startHour);
        calendarStart.set(Calendar.MINUTE, startMinutes);
        calendarStart.set(Calendar.SECOND, 0);
        Date startDate = calendarStart.getTime();

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.set(Calendar.HOUR_OF_DAY, endHour);
        calendarEnd.set(Calendar.MINUTE, endMinutes);
        calendarEnd.set(Calendar.SECOND, 0);
        Date endDate = calendarEnd.getTime();

        // range crosses midnight: after today's start the end belongs to the next day,
        // before it the start belongs to the previous day
        if (startDate.getTime() > endDate.getTime()) {

            if (startDate.before(currentDate)) calendarEnd.add(Calendar.DATE, 1);
            else calendarStart.add(Calendar.DATE, -1);
            startDate = calendarStart.getTime();

            endDate = calendarEnd.getTime();

            currentDate = calendar.getTime();
        }

        Logger.e( startDate + "  -   " + startDate.before(currentDate) + "    /     " + endDate + "  -   " + endDate.after(currentDate) + "    /    " + currentDate);

        if (startDate.before(currentDate) && endDate.after(currentDate)) {
            return true;
        } else {
            return false;
        }
    }

}
