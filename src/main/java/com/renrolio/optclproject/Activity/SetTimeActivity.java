/*
 * Lets the user pick a time and returns it to the calling activity as a 12-hour string in the
 * "startTime" extra, with result code 2. setTime reads the picker's 24-hour hour and minute and
 * hands them to returnPickedTime, which formats them and finishes the activity.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.optclproject.R;

public class SetTimeActivity extends AppCompatActivity {

	private TimePicker timePicker;
	private String period = "";	

	/**
	 * Converts a 24-hour hour to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, 15 becomes 3 PM
	 * and 9 stays 9 AM. Minutes are not padded, so 9:05 gives "9 : 5 AM".
	 */
	public void returnPickedTime(int h, int m){

		switch(h){
		case 0: h += 12;
        period = "AM";
        break;

    case 12: period = "PM";
		break;    

	default: period = h>12 ? "PM" : "AM";
	h = h>12 ? h-12 : h; 
	break;
	}   

		String pickedTime = h + " : " + m + " " + period; 

		Intent intent = new Intent();
		intent.putExtra("startTime", pickedTime);

        setResult(2, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_time);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Pick Time");

		timePicker = (TimePicker) findViewById(R.id.timePicker1);
	}


	public void setTime(View v){

		int h = timePicker.getCurrentHour();
		int m = timePicker.getCurrentMinute();

		returnPickedTime(h,m);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity without setting a result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
