/*
 * Lets the user pick a report period with two date pickers, both starting at today. Each picker's
 * listener keeps two strings for its end: a dd-MM-yyyy text for display and a yyyyMMdd digit
 * string for comparison. The pick button parses the digit strings and rejects, with a toast, a
 * range whose end is before its start. Otherwise it writes all four strings to the settings
 * preferences and closes.
 */
package ru.alvatix.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/********************************************************************************************************************/
/****************************************** ВЫБИРАЕМ ДАТЫ ДЛЯ ОТЧЕТОВ ***********************************************/
/*********************************************************************************************************************/
public class DatePickerActivity extends Activity {
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    // даты
    String fromDateText, fromDateInt, toDateText, toDateInt;
    ////////////////////////////////////////////////////////////////////

    private void updateFromDate(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, hence month + 1; for example, day 9 and month 11 give
        // "09-12-" followed by the year, and the digit string is the year followed by "1209".
        fromDateText = String.format(Locale.getDefault(), "%02d-%02d", day, (month + 1)) + "-" + year;
        fromDateInt = year + String.format(Locale.getDefault(), "%02d%02d", (month + 1), day);
    }// end updateFromDate
    // получаем дату окончания
    private void updateToDate(DatePicker view, int year, int month, int day) {
        toDateText = String.format(Locale.getDefault(), "%02d-%02d", day, (month + 1)) + "-" + year;
        toDateInt = year + String.format(Locale.getDefault(), "%02d%02d", (month + 1), day);
    }// end updateToDate

    // функция закрытия  с проверой на дату по клику и сохранении в переменной prefs
    public void btPickClick(View view) {
        // The digit string is the year, then a two-digit month, then a two-digit day, so comparing
        // it as an integer orders dates correctly; equal dates are accepted as a one-day range.
        int iFrom = Integer.parseInt(fromDateInt);
        int iTo = Integer.parseInt(toDateInt);
        if (iTo < iFrom) {
            Toast toast = Toast.makeText(getApplicationContext(), "Недопустимый диапазон дат!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // The preferences file is opened only here, on a valid range; an invalid range leaves
            // the stored dates unchanged and the screen open.
            prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            // ПИШЕМ НАЧАЛЬНЫЕ ДАТЫ В 4 СТРОКИ ДВЕ ДЛЯ ОТОБРАЖЕНИЯ И ДВЕ ДЛЯ СРАВНЕНИЯ
            prefsEditor.putString("date_from", fromDateText);
            prefsEditor.putString("date_to", toDateText);
            prefsEditor.putString("int_date_from", fromDateInt);
            prefsEditor.putString("int_date_to", toDateInt);
            prefsEditor.apply();
            // закрываем здесь всегда сразу
            finish();
        }// конец элс
    }// конец btPickClick

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datepicker_layout);
        // по умолчанию можно определить календарь
        DatePicker fromPicker = findViewById(R.id.datePicker1);
        DatePicker toPicker = findViewById(R.id.datePicker2);
        // определяем сегодняшнюю дату
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formater = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        SimpleDateFormat formaterInt = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // определяем начальную дату сегодня
        toDateText = fromDateText = formater.format(today.getTime());
        // Both ends start at today, so pressing the button without touching the pickers stores a
        // single-day range on today.
        toDateInt = fromDateInt = formaterInt.format(today.getTime());
        // The listeners fire only on changes, which is why the fields are seeded from today above.
        DatePicker.OnDateChangedListener fromListener = (view, year, month, day) -> updateFromDate(view, year, month, day);
        DatePicker.OnDateChangedListener toListener = (view, year, month, day) -> updateToDate(view, year, month, day);
        // Можно определить слушатель изменения даты
        fromPicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), fromListener);
        toPicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), toListener);
    }// end onCreate()
}// конец DatePickerActivity
