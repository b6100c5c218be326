/*
 * Read-only view of one survey record. onCreate copies five string extras (start and end node type
 * and name, plus the pole count) from the launching Intent into matching EditTexts, and the
 * toolbar home item acts as Back.
 */
package com.renrolio.optclproject.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.optclproject.R;

public class PoleCompletedActivity extends AppCompatActivity {
    private EditText startNodeTypeField = null;
    private EditText startNodeNameField = null;
    private EditText endNodeTypeField = null;
    private EditText endNodeNameField = null;
    private EditText polesCountField = null;
    private String endNodeName ;
    private String startNodeName ;
    private String endNodeType;
    private String startNodeType ;
    private String polesSize ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pole_completed);

        getSupportActionBar().setTitle("Survey Data");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        startNodeTypeField = (EditText)findViewById(R.id.et_completed_starting_node_type);
        startNodeNameField = (EditText)findViewById(R.id.et_completed_starting_node_name);
        endNodeTypeField = (EditText)findViewById(R.id.et_completed_ending_node_type);
        endNodeNameField = (EditText)findViewById(R.id.et_completed_ending_node_name);
        polesCountField = (EditText)findViewById(R.id.et_completed_no_of_poles_survey);

        // A missing extra comes back null from getStringExtra, and setText with null leaves that
        // field empty.
        Intent i = getIntent();
        startNodeName = i.getStringExtra("startNodeName");
        startNodeType = i.getStringExtra("startNodeType");
        endNodeType = i.getStringExtra("endNodeType");
        endNodeName = i.getStringExtra("endNodeName");
        // polesSize is read as a String extra, so a caller that stored it as an int would get null
        // here and an empty field.
        polesSize = i.getStringExtra("polesSize");

        startNodeTypeField.setText(startNodeType);
        startNodeNameField.setText(startNodeName);
        endNodeTypeField.setText(endNodeType);
        endNodeNameField.setText(endNodeName);
        polesCountField.setText(polesSize);

    }

    /**
     * The home item is routed to onBackPressed, so it returns to whichever screen launched this
     * one. Other items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
