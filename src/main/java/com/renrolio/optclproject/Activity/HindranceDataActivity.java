/*
 * Shows the hindrance screen with its list hidden and a button that opens HindranceFormActivity,
 * and the up arrow acts as the back key.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.optclproject.R;

public class HindranceDataActivity extends AppCompatActivity {

    private ListView hindranceListView;
    private Button newHindranceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hindrance_data);

        getSupportActionBar().setTitle("Hindrance Form");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        hindranceListView = (ListView) findViewById(R.id.lv_hindrance_data);
        // Kept as a local and never changed here, so its visibility is whatever the layout sets.
        TextView hindranceNoDataFound = (TextView) findViewById(R.id.tv_hindrance_no_data_found);
        newHindranceButton = (Button) findViewById(R.id.btn_new_hindrance);

        // Nothing fills the list in this class, so it starts hidden.
        hindranceListView.setVisibility(View.GONE);

        newHindranceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HindranceDataActivity.this,HindranceFormActivity.class);
                // This screen is not finished, so going back from the form returns here.
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the up arrow to the default back handling, since this class does not override
        // onBackPressed.
        if (item.getItemId()==android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
